package com.e1c.g5rt.server.appmanager.archive;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.util.zip.ZipOutputStream;

/** Writes, opens and extracts the server's application archives. */
public interface ArchiveExtractor {

    /**
     * @param archivePath the archive file to create or truncate
     * @return a zip stream writing that file
     */
    ZipOutputStream zipOutputStream(Path archivePath);

    /**
     * @param out the stream to write the archive to
     * @return a zip stream over it
     */
    ZipOutputStream zipOutputStream(OutputStream out);

    /**
     * @param archive the archive file
     * @return read access to its entries; close it after use
     * @throws ArchiveException if the file is no readable archive
     */
    ArchiveAccess openArchive(Path archive);

    /** @return the archive file extension, without the dot */
    String getFileExtension();

    /** @return the archive format name */
    String getArchiveFormat();

    /**
     * Extracts an archive.
     *
     * @param dir the target directory
     * @param in the archive content
     * @throws IOException if reading or writing fails
     * @throws ArchiveException if the archive is rejected
     */
    void extract(Path dir, InputStream in) throws IOException;
}
