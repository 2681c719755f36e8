package com.e1c.g5rt.scheduledjob.standalone;

import com.e1c.g5.datalayer.IG5DataLayer;
import com.e1c.g5rt.datalayer.database.IDatabaseConnectionsManager;
import com.e1c.g5rt.datalayer.database.StringDatabaseConnectionInfo;
import com.e1c.g5rt.scheduledjob.standalone.internal.StoredFiles;

import java.nio.file.Path;

/** Stand-in: the server's scheduled-job storage checks. */
public final class ScheduledJobStoragesCreator {
    private ScheduledJobStoragesCreator() {
    }

    /** @return whether the database already holds scheduled-job results */
    public static boolean hasData(IG5DataLayer dataLayer, IDatabaseConnectionsManager manager,
            StringDatabaseConnectionInfo db) {
        Path dir = manager.getDataDirectory(db).resolve(StoredFiles.RESULTS_DIRECTORY);
        return !StoredFiles.isEmpty(dir);
    }
}
