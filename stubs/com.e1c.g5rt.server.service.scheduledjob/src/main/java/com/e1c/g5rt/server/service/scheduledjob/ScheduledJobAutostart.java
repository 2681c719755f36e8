package com.e1c.g5rt.server.service.scheduledjob;

import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;

/** The per-application switch that starts an application's scheduled jobs. */
public interface ScheduledJobAutostart {
    void enableAutostart(G5ApplicationId id);

    void disableAutostart(G5ApplicationId id);

    boolean isStarted(G5ApplicationId id);
}
