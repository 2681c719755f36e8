package com.e1c.g5rt.server.appmanager.app.api.application;

/** Subscriptions of outside endpoints to the applications' events. */
public interface IEventsSubscriptionService {
}
