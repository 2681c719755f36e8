package com.e1c.g5rt.blobstorage.api;

import java.util.Objects;
import java.util.UUID;

/** The id of a content storage, a UUID. */
public final class ContentStorageId {
    private final UUID id;

    private ContentStorageId(UUID id) {
        this.id = Objects.requireNonNull(id);
    }

    public static ContentStorageId fromUUID(UUID id) {
        return new ContentStorageId(id);
    }

    public UUID toUUID() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ContentStorageId other && id.equals(other.id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
