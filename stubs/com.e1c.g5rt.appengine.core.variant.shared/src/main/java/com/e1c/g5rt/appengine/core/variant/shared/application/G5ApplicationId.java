package com.e1c.g5rt.appengine.core.variant.shared.application;

import com.e1c.g5rt.bytes.ByteString;

import java.util.Arrays;
import java.util.Base64;

/**
 * The id of an application: opaque bytes whose text form is URL-safe Base64 without padding, so it is file-name
 * safe and {@code fromBase64String(id.toString()).equals(id)} holds.
 */
public final class G5ApplicationId {
    private final byte[] bytes;
    private final String text;

    public G5ApplicationId(ByteString bytes) {
        this(bytes.toByteArray());
    }

    private G5ApplicationId(byte[] bytes) {
        if (bytes.length == 0) {
            throw new IllegalArgumentException("empty application id");
        }
        this.bytes = bytes;
        this.text = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /** Parses the text form; throws IllegalArgumentException when it is not URL-safe Base64. */
    public static G5ApplicationId fromBase64String(String s) {
        if (s == null || s.indexOf('=') >= 0) {
            throw new IllegalArgumentException("malformed application id: " + s);
        }
        return new G5ApplicationId(Base64.getUrlDecoder().decode(s));
    }

    public String serializeToString() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof G5ApplicationId other && Arrays.equals(bytes, other.bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }
}
