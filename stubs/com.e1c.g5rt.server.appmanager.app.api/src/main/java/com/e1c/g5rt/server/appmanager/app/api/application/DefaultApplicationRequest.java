package com.e1c.g5rt.server.appmanager.app.api.application;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.app.manager.domain.application.ApplicationDatabaseSettings;

import java.util.List;
import java.util.UUID;

/** A request to create an ordinary application. */
public class DefaultApplicationRequest extends BaseApplicationRequest implements ApplicationSettingsRequest {
    private Boolean autostartingScheduledJobsEnabled;
    private Boolean autostartingEsbEnabled;
    private ApplicationDatabaseSettings databaseSettings;
    private String importSource;
    private Boolean devMode;
    private String timeZone;
    private String administratorLogin;
    private String administratorPassword;
    private Boolean debugEnabled;
    private List<String> allowedAuths;
    private List<ApplicationStorageDescriptor> storages;
    private UUID defaultStorageId;
    private List<String> permissions;
    private String projectArchiveFileToken;

    public Boolean getAutostartingScheduledJobsEnabled() {
        return autostartingScheduledJobsEnabled;
    }

    public Boolean getAutostartingEsbEnabled() {
        return autostartingEsbEnabled;
    }

    public ApplicationDatabaseSettings getDatabaseSettings() {
        return databaseSettings;
    }

    public String getImportSource() {
        return importSource;
    }

    @Nullable
    public Boolean getDevMode() {
        return devMode;
    }

    /** @return a time-zone id; null or empty means the system's zone */
    @Nullable
    public String getTimeZone() {
        return timeZone;
    }

    public String getAdministratorLogin() {
        return administratorLogin;
    }

    public String getAdministratorPassword() {
        return administratorPassword;
    }

    @Nullable
    public Boolean getDebugEnabled() {
        return debugEnabled;
    }

    @Nullable
    public List<String> getAllowedAuths() {
        return allowedAuths;
    }

    @Nullable
    public List<ApplicationStorageDescriptor> getStorages() {
        return storages;
    }

    @Nullable
    public UUID getDefaultStorageId() {
        return defaultStorageId;
    }

    public List<String> getPermissions() {
        return permissions;
    }

    /** @return the temporary-storage token of the project archive */
    public String getProjectArchiveFileToken() {
        return projectArchiveFileToken;
    }

    /** Builds the request; fields that are not set stay null. */
    public static class Builder {
        private final DefaultApplicationRequest request = new DefaultApplicationRequest();

        public Builder autostartingScheduledJobsEnabled(Boolean enabled) {
            request.autostartingScheduledJobsEnabled = enabled;
            return this;
        }

        public Builder autostartingEsbEnabled(Boolean enabled) {
            request.autostartingEsbEnabled = enabled;
            return this;
        }

        public Builder databaseSettings(ApplicationDatabaseSettings databaseSettings) {
            request.databaseSettings = databaseSettings;
            return this;
        }

        public Builder importSource(String importSource) {
            request.importSource = importSource;
            return this;
        }

        public Builder description(String description) {
            request.description = description;
            return this;
        }

        public Builder devMode(Boolean devMode) {
            request.devMode = devMode;
            return this;
        }

        public Builder displayName(String displayName) {
            request.displayName = displayName;
            return this;
        }

        public Builder defaultLocale(String defaultLocale) {
            request.defaultLocale = defaultLocale;
            return this;
        }

        public Builder publicationUri(String publicationUri) {
            request.publicationUri = publicationUri;
            return this;
        }

        public Builder timeZone(String timeZone) {
            request.timeZone = timeZone;
            return this;
        }

        public Builder administrator(String login, String password) {
            request.administratorLogin = login;
            request.administratorPassword = password;
            return this;
        }

        public Builder debugEnabled(Boolean debugEnabled) {
            request.debugEnabled = debugEnabled;
            return this;
        }

        public Builder allowedAuths(List<String> allowedAuths) {
            request.allowedAuths = allowedAuths;
            return this;
        }

        public Builder storages(List<ApplicationStorageDescriptor> storages) {
            request.storages = storages;
            return this;
        }

        public Builder defaultStorageId(UUID defaultStorageId) {
            request.defaultStorageId = defaultStorageId;
            return this;
        }

        public Builder permissions(List<String> permissions) {
            request.permissions = permissions;
            return this;
        }

        public Builder projectArchiveFileToken(String projectArchiveFileToken) {
            request.projectArchiveFileToken = projectArchiveFileToken;
            return this;
        }

        /** Sets the user lists to attach and the default one among them. */
        public Builder userLists(List<UUID> userLists, UUID defaultUserList) {
            request.userLists = userLists;
            request.defaultUserList = defaultUserList;
            return this;
        }

        public DefaultApplicationRequest build() {
            return request;
        }
    }
}
