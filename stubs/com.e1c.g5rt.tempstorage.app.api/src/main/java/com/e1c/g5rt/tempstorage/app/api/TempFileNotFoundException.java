package com.e1c.g5rt.tempstorage.app.api;

/** No temporary file exists for a token, or its token has expired. */
public class TempFileNotFoundException extends RuntimeException {
    public TempFileNotFoundException(String message) {
        super(message);
    }
}
