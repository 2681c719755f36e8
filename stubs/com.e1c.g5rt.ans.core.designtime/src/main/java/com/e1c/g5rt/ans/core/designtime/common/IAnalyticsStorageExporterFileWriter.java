package com.e1c.g5rt.ans.core.designtime.common;

import java.io.OutputStream;
import java.nio.file.Path;

import java8.util.function.Consumer;

/** A file sink for the analytics export. */
public interface IAnalyticsStorageExporterFileWriter {
    /** Writes the file {@code path/fileName} with what {@code streamConsumer} writes to the stream it is given. */
    void write(Path path, String fileName, Consumer<OutputStream> streamConsumer);
}
