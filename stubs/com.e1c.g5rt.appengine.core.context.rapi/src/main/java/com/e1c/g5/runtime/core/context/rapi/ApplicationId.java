package com.e1c.g5.runtime.core.context.rapi;

import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;

import java.util.Objects;

/** The engine's id of an application, built from its {@link G5ApplicationId} and a runtime id. */
public final class ApplicationId {
    private final G5ApplicationId id;
    private final String runtimeId;

    public ApplicationId(G5ApplicationId id, String runtimeId) {
        this.id = Objects.requireNonNull(id);
        this.runtimeId = runtimeId;
    }

    public G5ApplicationId getId() {
        return id;
    }

    @Override
    public String toString() {
        return id + (runtimeId == null ? "" : "#" + runtimeId);
    }
}
