package com.e1c.g5rt.app.manager.domain.userlist;

import com.e1c.g5rt.app.manager.domain.internal.JsonConverters;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.Objects;
import java.util.UUID;

/**
 * Links an application to one user list and tells whether it is the application's default list.
 * Two values for the same user list are equal, whatever their application.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE,
        isGetterVisibility = Visibility.NONE)
public final class AppUserList {
    @JsonSerialize(converter = JsonConverters.IdToText.class)
    @JsonDeserialize(converter = JsonConverters.TextToId.class)
    private G5ApplicationId appId;
    private UUID userListId;
    private boolean defaultList;

    private AppUserList() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public G5ApplicationId appId() {
        return appId;
    }

    public UUID userListId() {
        return userListId;
    }

    public boolean isDefault() {
        return defaultList;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AppUserList other && Objects.equals(userListId, other.userListId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(userListId);
    }

    @Override
    public String toString() {
        return "AppUserList[" + appId + ", " + userListId + (defaultList ? ", default]" : "]");
    }

    /**
     * Builds an {@link AppUserList}.
     */
    public static final class Builder {
        private final AppUserList list = new AppUserList();

        private Builder() {
        }

        public Builder withAppId(G5ApplicationId appId) {
            list.appId = appId;
            return this;
        }

        public Builder withUserListId(UUID userListId) {
            list.userListId = userListId;
            return this;
        }

        public Builder withDefault(boolean isDefault) {
            list.defaultList = isDefault;
            return this;
        }

        public AppUserList createAppUserList() {
            AppUserList result = new AppUserList();
            result.appId = list.appId;
            result.userListId = list.userListId;
            result.defaultList = list.defaultList;
            return result;
        }
    }
}
