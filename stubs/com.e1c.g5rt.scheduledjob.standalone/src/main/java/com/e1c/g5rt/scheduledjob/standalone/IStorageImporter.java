package com.e1c.g5rt.scheduledjob.standalone;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Path;

/** Reads the files an {@link IStorageExporter} wrote and stores them in a scheduled-job storage. */
public interface IStorageImporter extends Closeable {
    /**
     * @param dir the folder the exporter's root stood for; it may lie in another file system, such as a zip
     * @throws IncompatibleDataException when the files have an incompatible format
     */
    void doImport(Path dir) throws IOException;

    @Override
    default void close() throws IOException {
    }
}
