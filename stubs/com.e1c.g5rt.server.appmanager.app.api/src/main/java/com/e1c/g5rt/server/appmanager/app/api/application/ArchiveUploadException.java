package com.e1c.g5rt.server.appmanager.app.api.application;

/** Exporting an application archive failed. */
public class ArchiveUploadException extends RuntimeException {
    public ArchiveUploadException(String message) {
        super(message);
    }

    public ArchiveUploadException(Throwable cause) {
        super(cause);
    }
}
