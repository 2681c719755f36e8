package com.e1c.g5rt.app.manager.domain.application.subscriptions;

/**
 * A stored subscription: its id and the endpoint notifications go to.
 */
public record SubscriptionInfo(String subscriptionId, String endpoint) {
}
