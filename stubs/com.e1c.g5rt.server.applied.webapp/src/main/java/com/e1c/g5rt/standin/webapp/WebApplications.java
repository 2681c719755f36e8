package com.e1c.g5rt.standin.webapp;

import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.server.applied.webapp.WebApplicationRegistry;

import org.springframework.stereotype.Component;

/** Stand-in: the server's web application registry. No web application runs here, so every one is stopped. */
@Component("StandIn.WebApplications")
public class WebApplications implements WebApplicationRegistry {
    @Override
    public String getWebApplicationState(G5ApplicationId id) {
        return "STOPPED";
    }
}
