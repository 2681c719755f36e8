package com.e1c.g5rt.server.appmanager.app.api.application;

import com.e1c.g5rt.app.manager.domain.application.ApplicationDatabaseSettings;

import java.util.List;
import java.util.UUID;

/** A request to create an ordinary application from a dump file: its settings plus the dump file. */
public class DefaultImportApplicationRequest implements ImportApplicationRequest, ApplicationSettingsRequest {
    private final DefaultApplicationRequest settings;
    private final String dumpFileToken;

    public DefaultImportApplicationRequest(DefaultApplicationRequest settings, String dumpFileToken) {
        this.settings = settings;
        this.dumpFileToken = dumpFileToken;
    }

    public Boolean isAutostartingScheduledJobsEnabled() {
        return settings.getAutostartingScheduledJobsEnabled();
    }

    public Boolean getAutostartingEsbEnabled() {
        return settings.getAutostartingEsbEnabled();
    }

    public ApplicationDatabaseSettings getDatabaseSettings() {
        return settings.getDatabaseSettings();
    }

    public String getImportSource() {
        return settings.getImportSource();
    }

    public String getDescription() {
        return settings.getDescription();
    }

    public Boolean getDevMode() {
        return settings.getDevMode();
    }

    public String getDisplayName() {
        return settings.getDisplayName();
    }

    public String getDefaultLocale() {
        return settings.getDefaultLocale();
    }

    @Override
    public String getPublicationUri() {
        return settings.getPublicationUri();
    }

    public String getTimeZone() {
        return settings.getTimeZone();
    }

    public String getAdministratorLogin() {
        return settings.getAdministratorLogin();
    }

    public String getAdministratorPassword() {
        return settings.getAdministratorPassword();
    }

    public Boolean getDebugEnabled() {
        return settings.getDebugEnabled();
    }

    public List<String> getAllowedAuths() {
        return settings.getAllowedAuths();
    }

    public List<ApplicationStorageDescriptor> getStorages() {
        return settings.getStorages();
    }

    public UUID getDefaultStorageId() {
        return settings.getDefaultStorageId();
    }

    public List<String> getPermissions() {
        return settings.getPermissions();
    }

    @Override
    public String getDumpFileToken() {
        return dumpFileToken;
    }
}
