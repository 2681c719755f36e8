package com.e1c.g5rt.server.appmanager.app.api.application;

import com.e1c.annotations.Nonnull;
import com.e1c.g5rt.app.manager.domain.application.subscriptions.Notification;
import com.e1c.g5rt.app.manager.domain.application.subscriptions.SubscriptionInfo;

import java.util.List;

/** Subscriptions of outside endpoints to the applications' events. */
public interface IEventsSubscriptionService {
    /** @return the new subscription's id with the events it starts from */
    Notification subscribe(SubscriptionRequest request);

    void unsubscribe(String subscriptionId);

    @Nonnull
    List<SubscriptionInfo> listSubscriptions();
}
