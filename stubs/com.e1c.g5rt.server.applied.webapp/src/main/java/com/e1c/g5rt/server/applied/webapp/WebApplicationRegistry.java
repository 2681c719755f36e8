package com.e1c.g5rt.server.applied.webapp;

import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;

/** The registry of the web applications that publish applications over HTTP. */
public interface WebApplicationRegistry {
    /** @return the state of the application's web application */
    String getWebApplicationState(G5ApplicationId id);
}
