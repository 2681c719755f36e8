package com.e1c.g5rt.server.appmanager.app.api.application;

import com.e1c.g5rt.app.manager.domain.application.ApplicationDatabaseSettings;

/** A request to create an ANS application from a dump file: the ANS settings plus the dump file. */
public class AnsImportApplicationRequest implements ImportApplicationRequest, ApplicationSettingsRequest {
    private final AnsApplicationSettingsRequest settings;
    private final String dumpFileToken;

    public AnsImportApplicationRequest(AnsApplicationSettingsRequest settings, String dumpFileToken) {
        this.settings = settings;
        this.dumpFileToken = dumpFileToken;
    }

    public String getDescription() {
        return settings.getDescription();
    }

    public String getDisplayName() {
        return settings.getDisplayName();
    }

    @Override
    public String getPublicationUri() {
        return settings.getPublicationUri();
    }

    public ApplicationDatabaseSettings getDatabaseSettings() {
        return settings.getDatabaseSettings();
    }

    public String getDefaultLocale() {
        return settings.getDefaultLocale();
    }

    @Override
    public String getDumpFileToken() {
        return dumpFileToken;
    }
}
