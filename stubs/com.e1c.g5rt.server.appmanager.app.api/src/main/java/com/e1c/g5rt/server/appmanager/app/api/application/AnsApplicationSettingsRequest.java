package com.e1c.g5rt.server.appmanager.app.api.application;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.app.manager.domain.application.ApplicationDatabaseSettings;

/** A request to create an ANS application. */
public class AnsApplicationSettingsRequest extends BaseApplicationRequest implements ApplicationSettingsRequest {
    private ApplicationDatabaseSettings databaseSettings;
    private String v8Url;
    private String connectionUrl;

    /** @return the database settings, or null for a SQLite database made for the application */
    @Nullable
    public ApplicationDatabaseSettings getDatabaseSettings() {
        return databaseSettings;
    }

    public String getV8Url() {
        return v8Url;
    }

    public String getConnectionUrl() {
        return connectionUrl;
    }

    /** Builds the request; fields that are not set stay null. */
    public static class Builder {
        private final AnsApplicationSettingsRequest request = new AnsApplicationSettingsRequest();

        public Builder description(String description) {
            request.description = description;
            return this;
        }

        public Builder displayName(String displayName) {
            request.displayName = displayName;
            return this;
        }

        public Builder publicationUri(String publicationUri) {
            request.publicationUri = publicationUri;
            return this;
        }

        public Builder databaseSettings(ApplicationDatabaseSettings databaseSettings) {
            request.databaseSettings = databaseSettings;
            return this;
        }

        public Builder defaultLocale(String defaultLocale) {
            request.defaultLocale = defaultLocale;
            return this;
        }

        public Builder v8Url(String v8Url) {
            request.v8Url = v8Url;
            return this;
        }

        public Builder connectionUrl(String connectionUrl) {
            request.connectionUrl = connectionUrl;
            return this;
        }

        public AnsApplicationSettingsRequest build() {
            return request;
        }
    }
}
