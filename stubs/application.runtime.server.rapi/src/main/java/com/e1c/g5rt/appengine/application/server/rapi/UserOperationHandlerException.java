package com.e1c.g5rt.appengine.application.server.rapi;

/** Thrown by {@link UserRapi} operations on a user error. */
public class UserOperationHandlerException extends RuntimeException {
    public UserOperationHandlerException(String message) {
        super(message);
    }
}
