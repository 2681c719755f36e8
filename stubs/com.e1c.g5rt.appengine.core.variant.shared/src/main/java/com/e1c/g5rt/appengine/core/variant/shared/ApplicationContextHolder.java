package com.e1c.g5rt.appengine.core.variant.shared;

import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.utils.common.Closeable;

/** Stand-in: the engine's current-application holder, a thread-local id restored on close. */
public final class ApplicationContextHolder {
    private static final ThreadLocal<G5ApplicationId> CURRENT = new ThreadLocal<>();

    private ApplicationContextHolder() {
    }

    public static Closeable enter(G5ApplicationId id) {
        G5ApplicationId previous = CURRENT.get();
        CURRENT.set(id);
        return () -> CURRENT.set(previous);
    }
}
