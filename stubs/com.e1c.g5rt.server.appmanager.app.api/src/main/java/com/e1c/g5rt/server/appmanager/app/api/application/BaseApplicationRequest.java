package com.e1c.g5rt.server.appmanager.app.api.application;

import com.e1c.annotations.Nullable;

import java.util.List;
import java.util.UUID;

/** The fields every request to create an application has; the subclasses' builders fill them. */
public abstract class BaseApplicationRequest {
    String publicationUri;
    String displayName;
    String description;
    String defaultLocale;
    List<UUID> userLists = List.of();
    UUID defaultUserList;

    BaseApplicationRequest() {
    }

    public String getPublicationUri() {
        return publicationUri;
    }

    /** @return the name the application is published under: its display name */
    public String getPublicationName() {
        return displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDescription() {
        return description;
    }

    public String getDefaultLocale() {
        return defaultLocale;
    }

    /** @return the ids of the user lists to attach; empty when none are set */
    public List<UUID> getUserLists() {
        return userLists;
    }

    /** @return the id of the default user list, one of {@link #getUserLists()} */
    @Nullable
    public UUID getDefaultUserList() {
        return defaultUserList;
    }
}
