package com.e1c.g5rt.appengine.core.variant.shared.application;

/** Thrown by engine calls when the application cannot be loaded. */
public class ApplicationLoadingException extends RuntimeException {
    public ApplicationLoadingException(String message) {
        super(message);
    }

    public ApplicationLoadingException(String message, Throwable cause) {
        super(message, cause);
    }
}
