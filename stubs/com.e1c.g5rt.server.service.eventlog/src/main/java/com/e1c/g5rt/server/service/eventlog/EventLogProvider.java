package com.e1c.g5rt.server.service.eventlog;

import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.eventlog.clientapi.IEventLog;

/** Gives the event log of an application. */
public interface EventLogProvider {
    /** @return the application's event log, created empty on first use */
    IEventLog get(G5ApplicationId appId);
}
