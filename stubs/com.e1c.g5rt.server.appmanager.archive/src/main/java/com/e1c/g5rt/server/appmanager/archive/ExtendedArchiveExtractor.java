package com.e1c.g5rt.server.appmanager.archive;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;

/** An {@link ArchiveExtractor} that can also unpack archives packed inside an archive. */
public interface ExtendedArchiveExtractor extends ArchiveExtractor {

    /**
     * Extracts an archive whose archive entries are unpacked in turn.
     *
     * @param dir the target directory
     * @param in the outer archive content
     * @throws IOException if reading or writing fails
     * @throws ArchiveException if the archive is rejected
     */
    void extractNested(Path dir, InputStream in) throws IOException;
}
