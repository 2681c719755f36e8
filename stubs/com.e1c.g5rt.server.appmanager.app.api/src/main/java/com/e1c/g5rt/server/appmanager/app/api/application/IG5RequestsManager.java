package com.e1c.g5rt.server.appmanager.app.api.application;

import com.e1c.annotations.Nonnull;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;

import java.util.List;

/** Lists and interrupts the requests an application is serving. */
public interface IG5RequestsManager {
    @Nonnull
    List<G5RequestInfo> listRequests(G5ApplicationId appId);

    void interruptRequest(G5ApplicationId appId, String requestId);
}
