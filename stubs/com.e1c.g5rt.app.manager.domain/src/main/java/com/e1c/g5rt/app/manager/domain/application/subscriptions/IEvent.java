package com.e1c.g5rt.app.manager.domain.application.subscriptions;

/**
 * An event delivered to subscribers.
 */
public interface IEvent {
}
