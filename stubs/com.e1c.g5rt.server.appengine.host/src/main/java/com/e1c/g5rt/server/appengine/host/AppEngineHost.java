package com.e1c.g5rt.server.appengine.host;

import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;

/** Runtime facts about an application hosted by the engine. */
public interface AppEngineHost {
    /** The number of clients connected to the application's integration bus. */
    int getConnectedClientCount(G5ApplicationId id);

    /** The number of background jobs the application is running. */
    int getBackgroundJobsInfo(G5ApplicationId id);

    /** The number of open HTTP sessions of the application. */
    int getHttpSessionsInfo(G5ApplicationId id);
}
