/*
 * Turns a default-application import request into settings. It copies the request's fields into a
 * DefaultApplicationRequest and passes that to DefaultApplicationSettingsCreator. Imports
 * therefore follow the same time zone, storage, dev-mode and optional-flag rules as new
 * applications.
 */
package com.e1c.g5rt.server.appmanager.app.internal.application.settings;

import com.e1c.g5rt.app.manager.domain.application.ApplicationSettings;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.server.appmanager.app.api.application.DefaultApplicationRequest;
import com.e1c.g5rt.server.appmanager.app.api.application.DefaultImportApplicationRequest;
import com.e1c.g5rt.server.appmanager.app.internal.application.ApplicationSettingsResolver;
import com.e1c.g5rt.server.appmanager.app.internal.database.dbmanager.DatabaseManager;
import com.e1c.g5rt.server.authmanager.system.AuthSettingsSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Settings creator for default application import.
 */
@Component("AppManager.DefaultImportApplicationSettingsCreator")
public class DefaultImportApplicationSettingsCreator extends AbstractApplicationSettingsCreator implements ApplicationSettingsResolver<DefaultImportApplicationRequest> {

    /**
     * The creator that builds the settings; this class only reshapes the request.
     */
    private final DefaultApplicationSettingsCreator defaultCreator;

    @Autowired
    public DefaultImportApplicationSettingsCreator(DatabaseManager dbManager,
            DefaultApplicationSettingsCreator defaultCreator) {
        super(dbManager);
        this.defaultCreator = defaultCreator;
    }

    public ApplicationSettings createSettings(
            DefaultImportApplicationRequest importRequest,
            G5ApplicationId applicationId,
            AuthSettingsSource authSettings
    ) {
        // Each field is copied one to one, including the import source, and the administrator
        // login and password travel together through administrator(). Null values pass through as
        // they are, so the delegate's defaults apply; for example, a null time zone becomes the
        // system zone.
        DefaultApplicationRequest request = new DefaultApplicationRequest.Builder()
                .autostartingScheduledJobsEnabled(importRequest.isAutostartingScheduledJobsEnabled())
                .autostartingEsbEnabled(importRequest.getAutostartingEsbEnabled())
                .databaseSettings(importRequest.getDatabaseSettings())
                .importSource(importRequest.getImportSource())
                .description(importRequest.getDescription())
                .devMode(importRequest.getDevMode())
                .displayName(importRequest.getDisplayName())
                .defaultLocale(importRequest.getDefaultLocale())
                .publicationUri(importRequest.getPublicationUri())
                .timeZone(importRequest.getTimeZone())
                .administrator(importRequest.getAdministratorLogin(), importRequest.getAdministratorPassword())
                .debugEnabled(importRequest.getDebugEnabled())
                .allowedAuths(importRequest.getAllowedAuths())
                .storages(importRequest.getStorages())
                .defaultStorageId(importRequest.getDefaultStorageId())
                .permissions(importRequest.getPermissions())
                .build();
        // Anything the delegate throws, such as DateTimeException for a bad time zone, reaches the
        // caller unchanged.
        return defaultCreator.createSettings(request, applicationId, authSettings);
    }

    @Override
    public ApplicationSettings resolveSettings(
            DefaultImportApplicationRequest importRequest,
            G5ApplicationId applicationId,
            AuthSettingsSource authSettings
    ) {
        // Gives the same result as calling createSettings directly.
        return createSettings(importRequest, applicationId, authSettings);
    }

}
