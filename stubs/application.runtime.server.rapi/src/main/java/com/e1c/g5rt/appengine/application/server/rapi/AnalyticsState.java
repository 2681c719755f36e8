package com.e1c.g5rt.appengine.application.server.rapi;

/** Whether an application's analytics is switched on. */
public enum AnalyticsState {
    DISABLED, ENABLED
}
