/*
 * Builds settings for a default application from a DefaultApplicationRequest, copying most fields
 * as given. createSettings resolves the time zone, fills the builder and then lays out the
 * storages. It uses the request's own storage descriptors if there are any, and otherwise one
 * generated file storage. The optional debug and allowed-auth values are applied only when
 * present, and the instance and external versions are set last. Unlike the ANS creator, it creates
 * no database settings and uses the request's database settings as they are.
 */
package com.e1c.g5rt.server.appmanager.app.internal.application.settings;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.app.manager.domain.application.ApplicationAuthSettings;
import com.e1c.g5rt.app.manager.domain.application.ApplicationDatabaseSettings;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSettings;
import com.e1c.g5rt.app.manager.domain.application.ApplicationStorage;
import com.e1c.g5rt.app.manager.domain.application.DefaultApplicationSettings;
import com.e1c.g5rt.app.manager.domain.application.Version;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationStorageDescriptor;
import com.e1c.g5rt.server.appmanager.app.api.application.DefaultApplicationRequest;
import com.e1c.g5rt.server.appmanager.app.internal.application.ApplicationSettingsResolver;
import com.e1c.g5rt.server.appmanager.app.internal.database.dbmanager.DatabaseManager;
import com.e1c.g5rt.server.authmanager.system.AuthSettingsSource;
import com.e1c.g5rt.utils.crypto.G5AesSivKey;
import com.google.common.base.Strings;

import java.util.List;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.threeten.bp.ZoneId;

/**
 * Basic settings preparation for default applications.
 */
@Component("AppManager.DefaultApplicationSettingsCreator")
public class DefaultApplicationSettingsCreator extends AbstractApplicationSettingsCreator implements ApplicationSettingsResolver<DefaultApplicationRequest> {

    @Autowired
    public DefaultApplicationSettingsCreator(DatabaseManager dbManager) {
        super(dbManager);
    }

    public ApplicationSettings createSettings(
            DefaultApplicationRequest request,
            G5ApplicationId applicationId,
            AuthSettingsSource authSettings
    ) {
        ApplicationAuthSettings appAuth =
                new ApplicationAuthSettings(authSettings.getPrimaryAuthSetting(), authSettings.getSecondaryAuthSetting());
        ApplicationDatabaseSettings appDatabaseSettings = request.getDatabaseSettings();
        // The zone is resolved first, so an invalid zone id fails before the builder is touched.
        ZoneId timeZoneId = resolveTimeZone(request.getTimeZone());

        DefaultApplicationSettings.DefaultApplicationSettingsBuilder builder = DefaultApplicationSettings.builder()
                .setAnonymousUserBinaryDataKey(G5AesSivKey.generate())
                .setAutostartingScheduledJobsEnabled(request.getAutostartingScheduledJobsEnabled())
                .setAutostartingEsbEnabled(request.getAutostartingEsbEnabled())
                .setDescription(request.getDescription())
                .setAuth(appAuth)
                .setDatabase(appDatabaseSettings)
                .setDisplayName(request.getDisplayName())
                .setDevMode(request.getDevMode() != null && request.getDevMode())
                .setPublicationUri(request.getPublicationUri())
                .setApplicationId(applicationId)
                .setTimeZone(timeZoneId)
                .setDefaultLocale(request.getDefaultLocale())
                .setPermissions(request.getPermissions());

        configureStorages(request.getStorages(), request.getDefaultStorageId(), builder);
        // Debug and allowed auths are set only when the request carries them; otherwise the
        // builder keeps its own value.
        if (request.getDebugEnabled() != null) {
            builder.setDebugEnabled(request.getDebugEnabled());
        }
        if (request.getAllowedAuths() != null) {
            builder.setAllowedAuths(request.getAllowedAuths());
        }
        builder.setInstanceVersion(new Version("ApplicationSettings", applicationId));
        builder.setExternalVersion(new Version("ApplicationSettings", applicationId));
        return builder.build();
    }

    private ZoneId resolveTimeZone(@Nullable String timeZoneId) {
        // Null or empty text falls back to the JVM's default zone. Any other text goes to
        // ZoneId.of, so "UTC" resolves and an unknown id throws DateTimeException.
        return Strings.isNullOrEmpty(timeZoneId) ? ZoneId.systemDefault() : ZoneId.of(timeZoneId);
    }

    private <B extends ApplicationSettings.ApplicationSettingsBuilder<B>> void configureStorages(
            @Nullable List<ApplicationStorageDescriptor> storages,
            @Nullable UUID defaultStorageId,
            B builder
    ) {
        // An empty list is treated like a missing one and gets the single generated file storage.
        if (storages == null || storages.size() == 0) {
            configureStorage(builder);
        } else {
            // Each descriptor becomes a storage with its own id, name, description, type and
            // settings.
            for (ApplicationStorageDescriptor descriptor : storages) {
                builder.putStorage(new ApplicationStorage(descriptor.getId(), descriptor.getName(),
                        descriptor.getDescription(), descriptor.getType(), descriptor.getSettings()));
            }
            // With descriptors A and B and no default id, A's id becomes the default. A given
            // default id is used without being checked against the descriptors.
            builder.setDefaultStorageId(defaultStorageId == null ? storages.get(0).getId() : defaultStorageId);
        }
    }

    @Override
    public ApplicationSettings resolveSettings(
            DefaultApplicationRequest settingsRequest,
            G5ApplicationId applicationId,
            AuthSettingsSource authSettings
    ) {
        return createSettings(settingsRequest, applicationId, authSettings);
    }

}
