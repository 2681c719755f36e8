package com.e1c.chassis.app.runtime.api;

import java.util.Objects;

/** Why and how the server shuts down: a normal stop, or a fast one. */
public final class ShutdownRequest {
    private final String reason;
    private final boolean fast;

    private ShutdownRequest(String reason, boolean fast) {
        this.reason = Objects.requireNonNull(reason, "reason");
        this.fast = fast;
    }

    /** @return a normal shutdown request with the given reason */
    public static ShutdownRequest ofReason(String reason) {
        return new ShutdownRequest(reason, false);
    }

    /** @return a fast shutdown request with the given reason */
    public static ShutdownRequest fast(String reason) {
        return new ShutdownRequest(reason, true);
    }

    /** @return whether the applications are stopped fast */
    public boolean isFast() {
        return fast;
    }

    @Override
    public String toString() {
        return "ShutdownRequest[" + reason + (fast ? ", fast]" : "]");
    }
}
