package com.e1c.g5rt.app.manager.domain.application.read;

import com.e1c.g5rt.app.manager.domain.application.ApplicationDataState;
import com.e1c.g5rt.app.manager.domain.application.ApplicationErrorMessage;
import com.e1c.g5rt.app.manager.domain.application.ApplicationProjectState;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSettings;
import com.e1c.g5rt.app.manager.domain.application.ApplicationState;

import java.util.List;
import java.util.UUID;

/**
 * What is known about one application: settings, state, data and project states, the last error
 * and its user lists.
 */
public final class ApplicationInfo {
    private final ApplicationSettings applicationSettings;
    private final ApplicationState applicationState;
    private final ApplicationDataState applicationDataState;
    private final ApplicationProjectState applicationConfigurationState;
    private final ApplicationErrorMessage applicationErrorMessage;
    private final List<UUID> userLists;
    private final UUID defaultUserList;

    private ApplicationInfo(Builder builder) {
        applicationSettings = builder.applicationSettings;
        applicationState = builder.applicationState;
        applicationDataState = builder.applicationDataState;
        applicationConfigurationState = builder.applicationConfigurationState;
        applicationErrorMessage = builder.applicationErrorMessage;
        userLists = builder.userLists;
        defaultUserList = builder.defaultUserList;
    }

    public ApplicationSettings getApplicationSettings() {
        return applicationSettings;
    }

    public ApplicationState getApplicationState() {
        return applicationState;
    }

    /** Null when no failure was recorded. */
    public ApplicationErrorMessage getApplicationErrorMessage() {
        return applicationErrorMessage;
    }

    public ApplicationDataState getApplicationDataState() {
        return applicationDataState;
    }

    public ApplicationProjectState getApplicationConfigurationState() {
        return applicationConfigurationState;
    }

    /** The ids of the application's user lists; empty when none. */
    public List<UUID> getUserLists() {
        return userLists;
    }

    /** Null when the application has no default list. */
    public UUID getDefaultUserList() {
        return defaultUserList;
    }

    /**
     * Builds an {@link ApplicationInfo}.
     */
    public static final class Builder {
        private ApplicationSettings applicationSettings;
        private ApplicationState applicationState;
        private ApplicationDataState applicationDataState;
        private ApplicationProjectState applicationConfigurationState;
        private ApplicationErrorMessage applicationErrorMessage;
        private List<UUID> userLists = List.of();
        private UUID defaultUserList;

        public Builder setApplicationSettings(ApplicationSettings settings) {
            this.applicationSettings = settings;
            return this;
        }

        public Builder setApplicationState(ApplicationState state) {
            this.applicationState = state;
            return this;
        }

        public Builder setApplicationDataState(ApplicationDataState state) {
            this.applicationDataState = state;
            return this;
        }

        public Builder setApplicationConfigurationState(ApplicationProjectState state) {
            this.applicationConfigurationState = state;
            return this;
        }

        /** The message may be null. */
        public Builder setApplicationErrorMessage(ApplicationErrorMessage message) {
            this.applicationErrorMessage = message;
            return this;
        }

        /** The default may be null and the list empty. */
        public Builder setUserLists(List<UUID> userLists, UUID defaultUserList) {
            this.userLists = userLists;
            this.defaultUserList = defaultUserList;
            return this;
        }

        public ApplicationInfo build() {
            return new ApplicationInfo(this);
        }
    }
}
