package com.e1c.g5rt.server.appmanager.app.internal.application;

import com.e1c.g5rt.server.appmanager.app.api.application.ArchiveUploadException;
import com.e1c.g5rt.server.operations.OperationContext;
import com.e1c.g5rt.tempstorage.app.api.ITempStorage;
import com.e1c.g5rt.tempstorage.app.api.TempFileToken;
import com.e1c.g5rt.tempstorage.app.api.TempFileTokenRequest;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

/**
 * Moves an archive built in a local file into the temporary storage, where the caller fetches it
 * by its token.
 */
class TempStorageExporter {

    private final ITempStorage tempStorage;

    TempStorageExporter(ITempStorage tempStorage) {
        this.tempStorage = tempStorage;
    }

    /**
     * Copies the file into a new temporary-storage file and deletes the local one.
     *
     * @param format the archive format, the extension the file name gets if it has none
     * @return the token of the temporary-storage file
     */
    TempFileToken export(OperationContext oc, Path file, String format, String fileName) {
        String name = fileName.contains(".") ? fileName : fileName + "." + format;
        TempFileToken token = tempStorage.requestToken(TempFileTokenRequest.builder()
                .setFileName(name)
                .setTokenLifetime(Duration.ofMillis(Long.MAX_VALUE))
                .build());
        try (OutputStream stream = tempStorage.getWriteStream(token)) {
            oc.reportStatus(() -> "Exporting the archive into the temporary storage.");
            Files.copy(file, stream);
        } catch (IOException e) {
            throw new ArchiveUploadException(e);
        }
        try {
            Files.deleteIfExists(file);
        } catch (IOException e) {
            // The archive is in the temporary storage already; a leftover local copy is harmless.
        }
        return token;
    }
}
