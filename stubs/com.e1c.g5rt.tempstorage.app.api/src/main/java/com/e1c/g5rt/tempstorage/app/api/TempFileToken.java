package com.e1c.g5rt.tempstorage.app.api;

import java.util.Objects;

/** The opaque token of a temporary file; {@link #toString()} gives back the string {@link #create} takes. */
public final class TempFileToken {
    private final String token;

    private TempFileToken(String token) {
        this.token = Objects.requireNonNull(token, "token");
    }

    public static TempFileToken create(String token) {
        return new TempFileToken(token);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TempFileToken other && token.equals(other.token);
    }

    @Override
    public int hashCode() {
        return token.hashCode();
    }

    @Override
    public String toString() {
        return token;
    }
}
