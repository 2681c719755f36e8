/*
 * Builds the full settings for a new ANS application from a request, the application id and the
 * system auth source. Most fields come straight from the request. The database falls back to newly
 * created SQLite settings, and the anonymous-user key, the storage and the versions are generated
 * here. resolveSettings is the resolver entry point and just calls createSettings.
 */
package com.e1c.g5rt.server.appmanager.app.internal.application.settings;

import com.e1c.g5rt.app.manager.domain.application.AnsApplicationSettings;
import com.e1c.g5rt.app.manager.domain.application.ApplicationAuthSettings;
import com.e1c.g5rt.app.manager.domain.application.ApplicationDatabaseSettings;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSettings;
import com.e1c.g5rt.app.manager.domain.application.Version;
import com.e1c.g5rt.app.manager.domain.database.DatabaseType;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.server.appmanager.app.api.application.AnsApplicationSettingsRequest;
import com.e1c.g5rt.server.appmanager.app.internal.application.ApplicationSettingsResolver;
import com.e1c.g5rt.server.appmanager.app.internal.database.dbmanager.DatabaseManager;
import com.e1c.g5rt.server.authmanager.system.AuthSettingsSource;
import com.e1c.g5rt.utils.crypto.G5AesSivKey;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Basic settings preparation for ANS.
 */
@Component("AppManager.AnsApplicationSettingsBuilder")
public class AnsApplicationSettingsCreator extends AbstractApplicationSettingsCreator implements ApplicationSettingsResolver<AnsApplicationSettingsRequest> {

    @Autowired
    public AnsApplicationSettingsCreator(DatabaseManager dbManager) {
        super(dbManager);
    }

    public ApplicationSettings createSettings(
            AnsApplicationSettingsRequest request,
            G5ApplicationId applicationId,
            AuthSettingsSource authSettings
    ) {
        // Primary and secondary auth come from the system-wide source, not from the request.
        ApplicationAuthSettings appAuth =
                new ApplicationAuthSettings(authSettings.getPrimaryAuthSetting(), authSettings.getSecondaryAuthSetting());
        ApplicationDatabaseSettings appDatabaseSettings = request.getDatabaseSettings();
        // When the request has no database settings, SQLite settings are created and named after
        // the publication URI, not the display name.
        if (appDatabaseSettings == null) {
            appDatabaseSettings = createDatabaseSettings(DatabaseType.SQLITE, request.getPublicationUri());
        }
        // G5AesSivKey.generate() runs on every call, so each settings object gets its own
        // anonymous-user binary data key. The instance and external versions are built from
        // identical arguments.
        AnsApplicationSettings.AnsApplicationSettingsBuilder builder = AnsApplicationSettings.builder()
                .setAnonymousUserBinaryDataKey(G5AesSivKey.generate())
                .setDescription(request.getDescription())
                .setAuth(appAuth)
                .setDatabase(appDatabaseSettings)
                .setDisplayName(request.getDisplayName())
                .setDefaultLocale(request.getDefaultLocale())
                .setPublicationUri(request.getPublicationUri())
                .setApplicationId(applicationId)
                .setV8Url(request.getV8Url())
                .setInstanceVersion(new Version("ApplicationSettings", applicationId))
                .setExternalVersion(new Version("ApplicationSettings", applicationId));
        // configureStorage adds one file storage under a fresh random id and makes it the default.
        configureStorage(builder);
        // build() runs only after configureStorage, so the storage and the default storage id are
        // part of the result.
        return builder.build();
    }

    @Override
    public ApplicationSettings resolveSettings(
            AnsApplicationSettingsRequest settingsRequest,
            G5ApplicationId applicationId,
            AuthSettingsSource authSettings
    ) {
        return createSettings(settingsRequest, applicationId, authSettings);
    }

}
