/*
 * Turns an ANS import request into ANS application settings. It copies the request's fields into
 * an ordinary AnsApplicationSettingsRequest and hands that to AnsApplicationSettingsCreator.
 * Import and fresh creation therefore share one path, including the SQLite fallback when no
 * database settings are given.
 */
package com.e1c.g5rt.server.appmanager.app.internal.application.settings;

import com.e1c.g5rt.app.manager.domain.application.ApplicationSettings;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.server.appmanager.app.api.application.AnsApplicationSettingsRequest;
import com.e1c.g5rt.server.appmanager.app.api.application.AnsImportApplicationRequest;
import com.e1c.g5rt.server.appmanager.app.internal.application.ApplicationSettingsResolver;
import com.e1c.g5rt.server.appmanager.app.internal.database.dbmanager.DatabaseManager;
import com.e1c.g5rt.server.authmanager.system.AuthSettingsSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Settings creator for ANS application import.
 */
@Component("AppManager.AnsImportApplicationSettingsBuilder")
public class AnsImportApplicationSettingsCreator extends AbstractApplicationSettingsCreator implements ApplicationSettingsResolver<AnsImportApplicationRequest> {

    /**
     * The creator that builds the settings; this class only reshapes the request.
     */
    private final AnsApplicationSettingsCreator ansCreator;

    @Autowired
    public AnsImportApplicationSettingsCreator(DatabaseManager dbManager, AnsApplicationSettingsCreator ansCreator) {
        super(dbManager);
        this.ansCreator = ansCreator;
    }

    public ApplicationSettings createSettings(
            AnsImportApplicationRequest importRequest,
            G5ApplicationId applicationId,
            AuthSettingsSource authSettings
    ) {
        // Only description, display name, publication URI, database settings and default locale
        // are copied. Other fields, such as the V8 URL, get whatever the builder leaves when they
        // are unset.
        AnsApplicationSettingsRequest request = new AnsApplicationSettingsRequest.Builder()
                .description(importRequest.getDescription())
                .displayName(importRequest.getDisplayName())
                .publicationUri(importRequest.getPublicationUri())
                .databaseSettings(importRequest.getDatabaseSettings())
                .defaultLocale(importRequest.getDefaultLocale())
                .build();
        return ansCreator.createSettings(request, applicationId, authSettings);
    }

    @Override
    public ApplicationSettings resolveSettings(
            AnsImportApplicationRequest importRequest,
            G5ApplicationId applicationId,
            AuthSettingsSource authSettings
    ) {
        // Gives the same result as calling createSettings directly.
        return createSettings(importRequest, applicationId, authSettings);
    }

}
