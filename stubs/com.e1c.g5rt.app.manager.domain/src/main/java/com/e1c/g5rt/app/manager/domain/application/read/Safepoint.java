package com.e1c.g5rt.app.manager.domain.application.read;

/**
 * The safepoint of an application, if it has one.
 *
 * @param id the safepoint's id, or null when there is none
 */
public record Safepoint(String id) {
    private static final Safepoint NONE = new Safepoint(null);

    public static Safepoint noSafepoint() {
        return NONE;
    }

    public static Safepoint ofId(String id) {
        return new Safepoint(id);
    }
}
