package com.e1c.g5rt.app.manager.domain.application.subscriptions;

/**
 * What happened to an application.
 */
public enum EventType {
    APP_STATE_CHANGE,
    APP_DELETE,
    APP_STOP
}
