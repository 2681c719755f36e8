package com.e1c.g5rt.server.service.esb.common;

import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;

/** The per-application switch that starts an application's integration bus, and the bus status. */
public interface EsbAutostart {
    /** @throws EsbException when the bus cannot be started */
    void enableAutostart(G5ApplicationId id);

    void disableAutostart(G5ApplicationId id);

    EsbStatus getStatus(G5ApplicationId id);
}
