package com.e1c.g5rt.server.appmanager.app.api.application;

import java.time.Instant;

/**
 * A request an application is serving.
 *
 * @param requestId its id
 * @param requestType its kind
 * @param description what it does
 * @param sessionId the session it runs in
 * @param startTime when it started
 * @param userName who made it
 * @param clientInfo the client that made it
 */
public record G5RequestInfo(String requestId, String requestType, String description, String sessionId,
        Instant startTime, String userName, String clientInfo) {

    public static Builder builder() {
        return new Builder();
    }

    /** Collects the fields of a {@link G5RequestInfo}. */
    public static final class Builder {
        private String requestId;
        private String requestType;
        private String description;
        private String sessionId;
        private Instant startTime;
        private String userName;
        private String clientInfo;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setRequestType(String requestType) {
            this.requestType = requestType;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder setSessionId(String sessionId) {
            this.sessionId = sessionId;
            return this;
        }

        public Builder setStartTime(Instant startTime) {
            this.startTime = startTime;
            return this;
        }

        public Builder setUserName(String userName) {
            this.userName = userName;
            return this;
        }

        public Builder setClientInfo(String clientInfo) {
            this.clientInfo = clientInfo;
            return this;
        }

        public G5RequestInfo build() {
            return new G5RequestInfo(requestId, requestType, description, sessionId, startTime, userName, clientInfo);
        }
    }
}
