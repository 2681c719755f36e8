package com.e1c.g5rt.standin.runtime.requests;

import com.e1c.g5rt.appengine.application.server.rapi.RequestInfo;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.server.appengine.context.ApplicationContext;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * Stand-in: the client requests the engine is running, per application. The stand-in serves no clients, so a request
 * runs from {@link #begin} until it is interrupted. The application's context knows a request by its origin id, the
 * engine by its request id.
 */
@Component("StandIn.RunningRequests")
public class RunningRequests {
    private final Map<G5ApplicationId, Map<String, Running>> byApplication = new ConcurrentHashMap<>();

    /**
     * Begins a request of an application.
     *
     * @return the request's origin id
     */
    public String begin(G5ApplicationId appId, String sessionId, RequestInfo.RequestType type, String description,
            String userName, String clientInfo) {
        Running request = new Running(UUID.randomUUID().toString(), sessionId, UUID.randomUUID().toString(), type,
                description, Instant.now(), userName, clientInfo);
        byApplication.computeIfAbsent(appId, id -> new ConcurrentHashMap<>()).put(request.originId, request);
        return request.originId;
    }

    /** @return the contexts of the application's running requests */
    public List<ApplicationContext.RequestContext> contexts(G5ApplicationId appId) {
        return byApplication.getOrDefault(appId, Map.of()).values().stream()
                .map(r -> new ApplicationContext.RequestContext(r.originId, r.sessionId))
                .toList();
    }

    /** @return the running request with this origin id */
    public Optional<RequestInfo> find(G5ApplicationId appId, String originId) {
        return Optional.ofNullable(byApplication.getOrDefault(appId, Map.of()).get(originId));
    }

    /** Ends the running request with this request id; false when the application runs no such request. */
    public boolean interrupt(G5ApplicationId appId, String requestId) {
        return byApplication.getOrDefault(appId, Map.of()).values().removeIf(r -> r.requestId.equals(requestId));
    }

    private record Running(String originId, String sessionId, String requestId, RequestInfo.RequestType type,
            String description, Instant startTime, String userName, String clientInfo) implements RequestInfo {
        @Override
        public String getRequestId() {
            return requestId;
        }

        @Override
        public RequestInfo.RequestType getType() {
            return type;
        }

        @Override
        public String getDescription() {
            return description;
        }

        @Override
        public Instant getStartTime() {
            return startTime;
        }

        @Override
        public String getUserName() {
            return userName;
        }

        @Override
        public String getClientInfo() {
            return clientInfo;
        }
    }
}
