package com.e1c.g5rt.server.appmanager.repo.external.api;

/** The shared repository of an application cannot be reached. */
public class ApplicationExternalRepositoryUnavailableException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /** @param message the failure's text */
    public ApplicationExternalRepositoryUnavailableException(String message) {
        super(message);
    }

    /** @param cause the connection failure */
    public ApplicationExternalRepositoryUnavailableException(Throwable cause) {
        super(cause);
    }
}
