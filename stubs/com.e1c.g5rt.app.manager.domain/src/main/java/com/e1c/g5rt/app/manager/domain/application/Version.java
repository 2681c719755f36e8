package com.e1c.g5rt.app.manager.domain.application;

import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Objects;
import java.util.UUID;

/**
 * A version stamp for optimistic checks. Every stamp built from a name and an application id is
 * new and differs from all earlier ones; its text form reads back to an equal version.
 */
public final class Version {
    private final String value;

    public Version(String name, G5ApplicationId applicationId) {
        this(name + ":" + applicationId + ":" + UUID.randomUUID());
    }

    /** Reads a version from the text that {@link #toString()} produced. */
    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    public Version(String serialized) {
        this.value = Objects.requireNonNull(serialized, "serialized");
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Version other && value.equals(other.value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @JsonValue
    @Override
    public String toString() {
        return value;
    }
}
