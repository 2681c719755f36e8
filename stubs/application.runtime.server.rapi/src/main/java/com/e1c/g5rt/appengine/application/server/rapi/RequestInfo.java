package com.e1c.g5rt.appengine.application.server.rapi;

import java.time.Instant;

/** Describes one request an application is running. */
public interface RequestInfo {
    String getRequestId();

    RequestType getType();

    String getDescription();

    Instant getStartTime();

    String getUserName();

    String getClientInfo();

    /** The kind of a request. */
    enum RequestType {
        HTTP, BACKGROUND_JOB, SCHEDULED_JOB, INTEGRATION
    }
}
