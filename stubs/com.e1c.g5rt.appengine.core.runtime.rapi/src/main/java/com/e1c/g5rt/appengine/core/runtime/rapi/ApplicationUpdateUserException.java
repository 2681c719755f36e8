package com.e1c.g5rt.appengine.core.runtime.rapi;

/** Thrown when an application update fails because of the user's project. */
public class ApplicationUpdateUserException extends RuntimeException {
    public ApplicationUpdateUserException(String message) {
        super(message);
    }

    public ApplicationUpdateUserException(String message, Throwable cause) {
        super(message, cause);
    }
}
