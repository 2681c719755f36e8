package com.e1c.g5rt.server.appmanager.app.api.application;

/** A subscriber's endpoint failed its check. */
public class SubscriptionValidationException extends RuntimeException {
    public SubscriptionValidationException(String message) {
        super(message);
    }
}
