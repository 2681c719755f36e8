package com.e1c.g5rt.server.appengine.context;

import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;

import java.util.List;

/** A running application context and the requests it serves. */
public interface ApplicationContext {
    G5ApplicationId getApplicationId();

    List<RequestContext> getRequests();

    /** One request running in an application context. */
    final class RequestContext {
        private final String originId;
        private final String sessionId;

        public RequestContext(String originId, String sessionId) {
            this.originId = originId;
            this.sessionId = sessionId;
        }

        /** The id under which the engine knows the request. */
        public String getOriginId() {
            return originId;
        }

        public String getSessionId() {
            return sessionId;
        }
    }
}
