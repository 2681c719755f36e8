package com.e1c.g5rt.tempstorage.app.api;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Temporary file storage: files are written and read back by token. */
public interface ITempStorage {
    TempFileToken requestToken(TempFileTokenRequest request);

    /** @return a stream that replaces the file's content */
    OutputStream getWriteStream(TempFileToken token) throws IOException;

    /** @throws TempFileNotFoundException when the token is unknown or expired, or no file was written for it */
    InputStream getReadStream(TempFileToken token) throws IOException;
}
