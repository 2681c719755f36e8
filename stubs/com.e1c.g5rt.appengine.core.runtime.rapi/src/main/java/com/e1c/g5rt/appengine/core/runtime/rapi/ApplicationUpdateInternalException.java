package com.e1c.g5rt.appengine.core.runtime.rapi;

/** Thrown when an application update fails for an internal reason. */
public class ApplicationUpdateInternalException extends RuntimeException {
    public ApplicationUpdateInternalException(String message) {
        super(message);
    }

    public ApplicationUpdateInternalException(String message, Throwable cause) {
        super(message, cause);
    }
}
