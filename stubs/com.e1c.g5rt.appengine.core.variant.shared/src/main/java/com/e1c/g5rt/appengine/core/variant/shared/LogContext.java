package com.e1c.g5rt.appengine.core.variant.shared;

import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.utils.common.Closeable;

import org.slf4j.MDC;

/** Stand-in: the engine's logging context, putting ids into the SLF4J MDC until the handle is closed. */
public final class LogContext {
    private LogContext() {
    }

    public static Closeable withApplicationId(G5ApplicationId id) {
        return put("applicationId", String.valueOf(id));
    }

    public static Closeable withRequestId(String requestId) {
        return put("requestId", requestId);
    }

    private static Closeable put(String key, String value) {
        String previous = MDC.get(key);
        MDC.put(key, value);
        return () -> {
            if (previous == null) {
                MDC.remove(key);
            } else {
                MDC.put(key, previous);
            }
        };
    }
}
