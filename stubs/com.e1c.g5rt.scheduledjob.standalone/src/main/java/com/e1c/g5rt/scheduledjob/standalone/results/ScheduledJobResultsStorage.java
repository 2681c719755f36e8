package com.e1c.g5rt.scheduledjob.standalone.results;

import com.e1c.g5.datalayer.IG5DataLayer;
import com.e1c.g5rt.datalayer.database.IDatabaseConnectionsManager;
import com.e1c.g5rt.datalayer.database.StringDatabaseConnectionInfo;
import com.e1c.g5rt.scheduledjob.standalone.IStorageExporter;
import com.e1c.g5rt.scheduledjob.standalone.IStorageImporter;
import com.e1c.g5rt.scheduledjob.standalone.internal.StoredFiles;
import com.e1c.g5rt.utils.common.time.ITimeService;

import java.nio.file.Path;

/**
 * Stand-in: the server's store of scheduled-job results, kept as files in the database's data directory. They are
 * exported under {@code results/} of the export root.
 */
public class ScheduledJobResultsStorage {
    private static final String FOLDER = "results";

    private final Path directory;

    public ScheduledJobResultsStorage(IG5DataLayer dataLayer, StringDatabaseConnectionInfo db,
            IDatabaseConnectionsManager manager, ITimeService timeService) {
        this.directory = manager.getDataDirectory(db).resolve(StoredFiles.RESULTS_DIRECTORY);
    }

    public IStorageExporter getExporter() {
        return (root, writer) -> StoredFiles.export(directory, root.get().resolve(FOLDER), writer);
    }

    public IStorageImporter getImporter() {
        return dir -> StoredFiles.replace(dir.resolve(FOLDER), directory);
    }
}
