package com.e1c.g5rt.scheduledjob.standalone;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Path;

import java8.util.function.Consumer;
import java8.util.function.Supplier;

/** Writes the content of a scheduled-job storage as files through an {@link IFileWriter}. */
public interface IStorageExporter extends Closeable {
    /**
     * @param root supplies the folder all files go under
     * @throws IncompatibleDataException when the stored data has an incompatible format
     */
    void doExport(Supplier<Path> root, IFileWriter writer) throws IOException;

    @Override
    default void close() throws IOException {
    }

    /** A file sink provided by the caller. */
    interface IFileWriter {
        /** Writes the file {@code folder/name} with what {@code writer} writes to the stream it is given. */
        void out(Path folder, String name, Consumer<OutputStream> writer);
    }
}
