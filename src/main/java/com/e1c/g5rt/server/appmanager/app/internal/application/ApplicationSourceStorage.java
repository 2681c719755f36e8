/*
 * Streams a temporary-storage file, found by its token, into a local path. A missing temporary
 * file becomes an archive download failure, and any other I/O failure is rethrown unchecked. The
 * storage is given by the constructor, and the class keeps no other state.
 */
package com.e1c.g5rt.server.appmanager.app.internal.application;

import com.e1c.g5rt.server.appmanager.app.api.application.ArchiveDownloadException;
import com.e1c.g5rt.server.appmanager.app.internal.IMessageList;
import com.e1c.g5rt.tempstorage.app.api.ITempStorage;
import com.e1c.g5rt.tempstorage.app.api.TempFileNotFoundException;
import com.e1c.g5rt.tempstorage.app.api.TempFileToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * Copies uploaded application sources from the temporary storage to local files.
 */
class ApplicationSourceStorage {

    private final ITempStorage tempStorage;

    ApplicationSourceStorage(ITempStorage tempStorage) {
        this.tempStorage = tempStorage;
    }

    /**
     * Copies the temporary file of the token to the path, replacing what is there.
     */
    void store(TempFileToken token, Path path) {
        // Try-with-resources closes the read stream whether the copy succeeds or fails.
        try (InputStream stream = tempStorage.getReadStream(token)) {
            Files.copy(stream, path, StandardCopyOption.REPLACE_EXISTING);
        } catch (TempFileNotFoundException e) {
            // When a token's file is gone, it becomes ArchiveDownloadException, whose localized
            // message is built lazily from the token's string form.
            throw new ArchiveDownloadException(() -> IMessageList.Messages.cannotDownloadArchive(token.toString()), e);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
