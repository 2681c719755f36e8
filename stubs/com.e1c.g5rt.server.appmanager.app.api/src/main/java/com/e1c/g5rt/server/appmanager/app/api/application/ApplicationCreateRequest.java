package com.e1c.g5rt.server.appmanager.app.api.application;

import com.e1c.g5rt.app.manager.domain.database.DatabaseType;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;

import java.util.List;

/** A request to create an application bundled with the server, in a database made for it. */
public class ApplicationCreateRequest extends BaseApplicationRequest implements ApplicationSettingsRequest {
    /** The bundled project; kept, though nothing reads it yet. */
    private String project;
    private String embeddedProjectVersion;
    private DatabaseType databaseType;
    private G5ApplicationId applicationId;
    private List<String> permissions;

    public String getEmbeddedProjectVersion() {
        return embeddedProjectVersion;
    }

    public DatabaseType getDatabaseType() {
        return databaseType;
    }

    public G5ApplicationId getApplicationId() {
        return applicationId;
    }

    public List<String> getPermissions() {
        return permissions;
    }

    /** Builds the request; the name is both the display name and the publication name. */
    public static class ApplicationCreateRequestBuilder {
        private final ApplicationCreateRequest request = new ApplicationCreateRequest();

        public ApplicationCreateRequestBuilder name(String name) {
            request.displayName = name;
            return this;
        }

        public ApplicationCreateRequestBuilder publicationUri(String publicationUri) {
            request.publicationUri = publicationUri;
            return this;
        }

        public ApplicationCreateRequestBuilder project(String project) {
            request.project = project;
            return this;
        }

        public ApplicationCreateRequestBuilder projectVersion(String projectVersion) {
            request.embeddedProjectVersion = projectVersion;
            return this;
        }

        public ApplicationCreateRequestBuilder databaseType(DatabaseType databaseType) {
            request.databaseType = databaseType;
            return this;
        }

        public ApplicationCreateRequestBuilder applicationId(G5ApplicationId applicationId) {
            request.applicationId = applicationId;
            return this;
        }

        public ApplicationCreateRequest build() {
            return request;
        }
    }
}
