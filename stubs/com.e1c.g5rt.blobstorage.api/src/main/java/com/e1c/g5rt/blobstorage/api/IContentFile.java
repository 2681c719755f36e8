package com.e1c.g5rt.blobstorage.api;

import java.io.IOException;
import java.io.InputStream;

/** An open handle to the content of a blob. */
public interface IContentFile extends AutoCloseable {
    /** @return a new stream over the content */
    InputStream openStream() throws IOException;

    @Override
    void close();
}
