package com.e1c.g5rt.server.service.esb.common;

/** An integration bus operation failed. */
public class EsbException extends RuntimeException {
    public EsbException(String message, Throwable cause) {
        super(message, cause);
    }
}
