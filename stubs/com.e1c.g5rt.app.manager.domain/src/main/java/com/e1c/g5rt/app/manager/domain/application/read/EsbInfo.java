package com.e1c.g5rt.app.manager.domain.application.read;

/**
 * The state of an application's message bus and the number of its connected clients.
 */
public record EsbInfo(EsbState state, int connectedClients) {

    public static EsbInfo create(EsbState state, int connectedClients) {
        return new EsbInfo(state, connectedClients);
    }

    /**
     * The message bus state.
     */
    public enum EsbState {
        STARTED,
        STOPPED,
        SUSPENDED
    }
}
