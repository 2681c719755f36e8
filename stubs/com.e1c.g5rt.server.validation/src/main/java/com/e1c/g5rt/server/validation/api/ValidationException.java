package com.e1c.g5rt.server.validation.api;

/** A validation problem. */
public class ValidationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /** @param message the problem's text */
    public ValidationException(String message) {
        super(message);
    }
}
