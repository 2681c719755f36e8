package com.e1c.g5rt.blobstorage.api;

import com.e1c.g5rt.bytes.ByteString;

import java.util.Arrays;
import java.util.Objects;

/** The identity of a blob: opaque bytes, ordered by unsigned byte comparison. */
public final class BlobId implements Comparable<BlobId> {
    private final ByteString bytes;

    public BlobId(ByteString bytes) {
        this.bytes = Objects.requireNonNull(bytes);
    }

    public ByteString getBytes() {
        return bytes;
    }

    @Override
    public int compareTo(BlobId other) {
        return Arrays.compareUnsigned(bytes.toByteArray(), other.bytes.toByteArray());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlobId other && bytes.equals(other.bytes);
    }

    @Override
    public int hashCode() {
        return bytes.hashCode();
    }

    /** @return the hex form of the bytes */
    @Override
    public String toString() {
        return bytes.toHexString();
    }
}
