/*
 * Builds settings for an embedded application from an ApplicationCreateRequest. Unlike the other
 * creators, it always asks the database manager for new database settings, using the requested
 * database type. It also records the request's permissions and embedded project version. The
 * anonymous-user key, the storage and both versions are generated here, and resolveSettings just
 * calls createSettings.
 */
package com.e1c.g5rt.server.appmanager.app.internal.application.settings;

import com.e1c.g5rt.app.manager.domain.application.ApplicationAuthSettings;
import com.e1c.g5rt.app.manager.domain.application.ApplicationDatabaseSettings;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSettings;
import com.e1c.g5rt.app.manager.domain.application.EmbeddedApplicationSettings;
import com.e1c.g5rt.app.manager.domain.application.Version;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationCreateRequest;
import com.e1c.g5rt.server.appmanager.app.internal.application.ApplicationSettingsResolver;
import com.e1c.g5rt.server.appmanager.app.internal.database.dbmanager.DatabaseManager;
import com.e1c.g5rt.server.authmanager.system.AuthSettingsSource;
import com.e1c.g5rt.utils.crypto.G5AesSivKey;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Basic settings preparation for embedded applications.
 */
@Component("AppManager.EmbeddedApplicationSettingsCreator")
public class EmbeddedApplicationSettingsCreator extends AbstractApplicationSettingsCreator implements ApplicationSettingsResolver<ApplicationCreateRequest> {

    @Autowired
    public EmbeddedApplicationSettingsCreator(DatabaseManager dbManager) {
        super(dbManager);
    }

    public ApplicationSettings createSettings(
            ApplicationCreateRequest request,
            G5ApplicationId applicationId,
            AuthSettingsSource authSettings
    ) {
        // Auth comes from the system-wide source, not from the request.
        ApplicationAuthSettings appAuth =
                new ApplicationAuthSettings(authSettings.getPrimaryAuthSetting(), authSettings.getSecondaryAuthSetting());
        // The database settings are named after the display name, and a DatabaseManagerException
        // surfaces as ApplicationDataAccessException.
        ApplicationDatabaseSettings appDatabaseSettings =
                createDatabaseSettings(request.getDatabaseType(), request.getDisplayName());
        // Each call generates a new anonymous-user key, and the instance and external versions are
        // built from identical arguments.
        EmbeddedApplicationSettings.EmbeddedApplicationSettingsBuilder builder = EmbeddedApplicationSettings.builder()
                .setAnonymousUserBinaryDataKey(G5AesSivKey.generate())
                .setDescription(request.getDescription())
                .setAuth(appAuth)
                .setDatabase(appDatabaseSettings)
                .setDisplayName(request.getDisplayName())
                .setDefaultLocale(request.getDefaultLocale())
                .setPublicationUri(request.getPublicationUri())
                .setApplicationId(applicationId)
                .setPermissions(request.getPermissions())
                .setEmbeddedProjectVersion(request.getEmbeddedProjectVersion())
                .setInstanceVersion(new Version("ApplicationSettings", applicationId))
                .setExternalVersion(new Version("ApplicationSettings", applicationId));
        // Exactly one file storage is added and made the default.
        configureStorage(builder);
        // build() runs after configureStorage, so the result includes the storage and its default
        // id.
        return builder.build();
    }

    @Override
    public ApplicationSettings resolveSettings(
            ApplicationCreateRequest settingsRequest,
            G5ApplicationId applicationId,
            AuthSettingsSource authSettings
    ) {
        return createSettings(settingsRequest, applicationId, authSettings);
    }

}
