package com.e1c.g5rt.appengine.core.variant.shared.application;

/** Thrown by engine calls when the application data has an unsupported format. */
public class IncompatibleApplicationFormatException extends RuntimeException {
    public IncompatibleApplicationFormatException(String message) {
        super(message);
    }

    public IncompatibleApplicationFormatException(String message, Throwable cause) {
        super(message, cause);
    }
}
