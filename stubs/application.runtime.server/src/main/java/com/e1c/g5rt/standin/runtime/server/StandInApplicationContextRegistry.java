package com.e1c.g5rt.standin.runtime.server;

import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.server.appengine.context.ApplicationContext;
import com.e1c.g5rt.server.appengine.context.ApplicationContextRegistry;
import com.e1c.g5rt.standin.runtime.requests.RunningRequests;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Stand-in: the engine's registry of application contexts. An application is known once the engine holds data for
 * it; its running requests are those {@link RunningRequests} holds.
 */
@Component("StandIn.ApplicationContextRegistry")
public class StandInApplicationContextRegistry implements ApplicationContextRegistry {
    private final ApplicationDataStore store;
    private final RunningRequests requests;

    @Autowired
    public StandInApplicationContextRegistry(ApplicationDataStore store, RunningRequests requests) {
        this.store = store;
        this.requests = requests;
    }

    @Override
    public List<ApplicationContext.RequestContext> getRequests(G5ApplicationId appId) {
        return hasApplication(appId) ? requests.contexts(appId) : null;
    }

    @Override
    public boolean hasApplication(G5ApplicationId appId) {
        return store.get(appId).exists();
    }
}
