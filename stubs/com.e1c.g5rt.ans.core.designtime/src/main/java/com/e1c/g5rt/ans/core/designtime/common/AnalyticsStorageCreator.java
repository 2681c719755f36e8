package com.e1c.g5rt.ans.core.designtime.common;

import com.e1c.g5.datalayer.IG5DataLayer;
import com.e1c.g5rt.datalayer.database.IDatabaseConnectionsManager;
import com.e1c.g5rt.datalayer.database.StringDatabaseConnectionInfo;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

/** Stand-in: the server's creation of the analytics storage in an application database. */
public final class AnalyticsStorageCreator {
    private AnalyticsStorageCreator() {
    }

    /**
     * Brings the analytics data of an application restored from an old archive into the current storage. Old
     * archives carry no analytics files, so this creates the empty storage.
     */
    public static void migrateFirstTime(IG5DataLayer dataLayer, IDatabaseConnectionsManager manager,
            StringDatabaseConnectionInfo db) {
        try {
            Files.createDirectories(manager.getDataDirectory(db).resolve(AnalyticsStorage.DIRECTORY));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
