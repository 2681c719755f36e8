/*
 * Shared base for the settings creators, holding the database manager and two helpers. One asks
 * the manager for database settings and rewraps its checked failure as
 * ApplicationDataAccessException. The other adds a single file storage and makes it the default.
 */
package com.e1c.g5rt.server.appmanager.app.internal.application.settings;

import com.e1c.g5rt.app.manager.domain.application.ApplicationDatabaseSettings;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSettings;
import com.e1c.g5rt.app.manager.domain.application.ApplicationStorage;
import com.e1c.g5rt.app.manager.domain.database.DatabaseType;
import com.e1c.g5rt.app.manager.domain.storage.FileObjectStorageSettings;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationDataAccessException;
import com.e1c.g5rt.server.appmanager.app.internal.database.dbmanager.DatabaseManager;
import com.e1c.g5rt.server.appmanager.app.internal.database.dbmanager.DatabaseManagerException;

import java.util.UUID;

/**
 * Contains basic layer of storages, database and default storage preparation.
 */
public abstract class AbstractApplicationSettingsCreator {

    private final DatabaseManager dbManager;

    protected AbstractApplicationSettingsCreator(DatabaseManager dbManager) {
        this.dbManager = dbManager;
    }

    public ApplicationDatabaseSettings createDatabaseSettings(
            DatabaseType databaseType,
            String applicationName
    ) {
        try {
            return dbManager.createSettings(databaseType, null, applicationName);
        } catch (DatabaseManagerException ex) {
            // The cause is kept, and its localized message is passed as a method reference rather
            // than as a string.
            throw new ApplicationDataAccessException(ex::getLocalizedMessage, ex);
        }
    }

    protected <B extends ApplicationSettings.ApplicationSettingsBuilder<B>> void configureStorage(B builder) {
        // One random UUID serves as the storage id, the file storage's settings id and the default
        // storage id, so all three always agree.
        UUID storageId = UUID.randomUUID();
        builder.putStorage(new ApplicationStorage(storageId, new FileObjectStorageSettings(storageId)));
        builder.setDefaultStorageId(storageId);
    }

}
