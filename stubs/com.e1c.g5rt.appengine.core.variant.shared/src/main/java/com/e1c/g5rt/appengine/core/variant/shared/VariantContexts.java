package com.e1c.g5rt.appengine.core.variant.shared;

import com.e1c.g5rt.utils.common.Closeable;

/** Stand-in: the engine's thread-bound variant context, active on the current thread until the handle is closed. */
public final class VariantContexts {
    private static final ThreadLocal<VariantContext> CURRENT = new ThreadLocal<>();

    private VariantContexts() {
    }

    public static Closeable activate(VariantContext context) {
        VariantContext previous = CURRENT.get();
        CURRENT.set(context);
        return () -> CURRENT.set(previous);
    }
}
