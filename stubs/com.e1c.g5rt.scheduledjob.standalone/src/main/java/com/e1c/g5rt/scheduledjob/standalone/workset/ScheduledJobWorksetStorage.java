package com.e1c.g5rt.scheduledjob.standalone.workset;

import com.e1c.g5.datalayer.IG5DataLayer;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.datalayer.database.IDatabaseConnectionsManager;
import com.e1c.g5rt.datalayer.database.StringDatabaseConnectionInfo;
import com.e1c.g5rt.scheduledjob.standalone.IStorageExporter;
import com.e1c.g5rt.scheduledjob.standalone.IStorageImporter;
import com.e1c.g5rt.scheduledjob.standalone.IncompatibleDataException;
import com.e1c.g5rt.scheduledjob.standalone.internal.StoredFiles;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stand-in: the server's store of an application's scheduled-job definitions (workset), kept as files in
 * {@code workset/} of the application's scheduled-job runtime directory. They are exported under {@code workset/}
 * of the export root, next to the format marker {@code workset.format}; an import of another format fails with
 * {@link IncompatibleDataException}.
 */
public class ScheduledJobWorksetStorage {
    private static final String FOLDER = "workset";
    private static final String FORMAT_FILE = "workset.format";
    private static final String FORMAT = "1";

    private final Path directory;

    public ScheduledJobWorksetStorage(IG5DataLayer dataLayer, StringDatabaseConnectionInfo db,
            IDatabaseConnectionsManager manager, G5ApplicationId applicationId, Path runtimeDir) {
        this.directory = runtimeDir.resolve(FOLDER);
    }

    public IStorageExporter getExporter() {
        return (root, writer) -> {
            writer.out(root.get(), FORMAT_FILE, (OutputStream out) -> {
                try {
                    out.write(FORMAT.getBytes(StandardCharsets.UTF_8));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
            StoredFiles.export(directory, root.get().resolve(FOLDER), writer);
        };
    }

    public IStorageImporter getImporter() {
        return dir -> {
            Path format = dir.resolve(FORMAT_FILE);
            String found = Files.exists(format) ? Files.readString(format).trim() : FORMAT;
            if (!FORMAT.equals(found)) {
                throw new IncompatibleDataException("Unknown scheduled-job workset format " + found);
            }
            StoredFiles.replace(dir.resolve(FOLDER), directory);
        };
    }
}
