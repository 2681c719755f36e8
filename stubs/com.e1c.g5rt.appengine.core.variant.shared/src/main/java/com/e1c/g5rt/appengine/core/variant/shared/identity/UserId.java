package com.e1c.g5rt.appengine.core.variant.shared.identity;

import java.util.Objects;
import java.util.UUID;

/** Identifies an application user by two UUIDs, compared positionally. */
public final class UserId {
    private final UUID first;
    private final UUID second;

    public UserId(UUID first, UUID second) {
        this.first = first;
        this.second = second;
    }

    public UUID getFirst() {
        return first;
    }

    public UUID getSecond() {
        return second;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UserId other && Objects.equals(first, other.first) && Objects.equals(second, other.second);
    }

    @Override
    public int hashCode() {
        return Objects.hash(first, second);
    }

    @Override
    public String toString() {
        return first + "/" + second;
    }
}
