package com.e1c.g5rt.server.appmanager.app.api.application;

/** A request to subscribe an endpoint to the applications' events. */
public interface SubscriptionRequest {
    /** @return whether the endpoint is to be checked before the subscription is stored */
    boolean shouldValidate();

    /** @return the URL the notifications are sent to */
    String getEndpoint();
}
