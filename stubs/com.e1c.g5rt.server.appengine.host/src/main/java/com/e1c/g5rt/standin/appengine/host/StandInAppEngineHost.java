package com.e1c.g5rt.standin.appengine.host;

import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.server.appengine.host.AppEngineHost;

import org.springframework.stereotype.Component;

/** Stand-in: the engine host, which serves no clients, jobs or HTTP sessions, so every count is zero. */
@Component("StandIn.AppEngineHost")
public class StandInAppEngineHost implements AppEngineHost {
    @Override
    public int getConnectedClientCount(G5ApplicationId id) {
        return 0;
    }

    @Override
    public int getBackgroundJobsInfo(G5ApplicationId id) {
        return 0;
    }

    @Override
    public int getHttpSessionsInfo(G5ApplicationId id) {
        return 0;
    }
}
