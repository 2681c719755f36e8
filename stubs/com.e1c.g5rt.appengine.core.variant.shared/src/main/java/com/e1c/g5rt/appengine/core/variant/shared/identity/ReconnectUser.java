package com.e1c.g5rt.appengine.core.variant.shared.identity;

/** A request to reconnect one application user to another user id. */
public final class ReconnectUser {
    private final UserId from;
    private final UserId to;

    public ReconnectUser(UserId from, UserId to) {
        this.from = from;
        this.to = to;
    }

    public UserId getFrom() {
        return from;
    }

    public UserId getTo() {
        return to;
    }
}
