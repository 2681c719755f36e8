package com.e1c.g5rt.server.appmanager.archive;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;

/** Read access to the entries of an opened archive, each entry seen as a {@link Path}. */
public interface ArchiveAccess extends AutoCloseable {

    /**
     * @param path entry path relative to the archive root
     * @return the entry's path inside the archive
     */
    Path resolve(String path);

    /**
     * @param path entry path relative to the archive root
     * @return the entry's path inside the archive
     */
    Path getPath(String path);

    /**
     * @param path a path obtained from this archive
     * @return the entry's content
     * @throws IOException if the entry cannot be read
     */
    InputStream open(Path path) throws IOException;

    @Override
    void close();
}
