package com.e1c.g5rt.server.appmanager.app.api.application;

/** Importing an application archive failed. */
public class ApplicationImportException extends RuntimeException {
    public ApplicationImportException(String message) {
        super(message);
    }

    public ApplicationImportException(Throwable cause) {
        super(cause);
    }
}
