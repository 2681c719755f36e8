package com.e1c.g5rt.server.appengine.context;

import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;

import java.util.List;

/** A registry of the running application contexts and their requests. */
public interface ApplicationContextRegistry {
    /** The application's running requests; null when the application is unknown. */
    List<ApplicationContext.RequestContext> getRequests(G5ApplicationId appId);

    boolean hasApplication(G5ApplicationId appId);
}
