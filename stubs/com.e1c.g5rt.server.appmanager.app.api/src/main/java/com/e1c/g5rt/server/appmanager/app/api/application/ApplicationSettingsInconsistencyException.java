package com.e1c.g5rt.server.appmanager.app.api.application;

/** The stores of an application's settings disagree. */
public class ApplicationSettingsInconsistencyException extends RuntimeException {
    public ApplicationSettingsInconsistencyException(String message) {
        super(message);
    }
}
