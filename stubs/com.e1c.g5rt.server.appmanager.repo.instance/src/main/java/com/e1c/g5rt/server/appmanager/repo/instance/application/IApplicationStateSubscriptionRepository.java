package com.e1c.g5rt.server.appmanager.repo.instance.application;

import com.e1c.g5rt.app.manager.domain.application.subscriptions.SubscriptionInfo;

import java.util.List;

/** The stored subscriptions to application state events. */
public interface IApplicationStateSubscriptionRepository {

    /**
     * @param subscriptionId the subscription's id
     * @param endpoint where its notifications go
     */
    void put(String subscriptionId, String endpoint);

    /** @param subscriptionId the subscription to remove */
    void delete(String subscriptionId);

    /** @return all stored subscriptions */
    List<SubscriptionInfo> list();
}
