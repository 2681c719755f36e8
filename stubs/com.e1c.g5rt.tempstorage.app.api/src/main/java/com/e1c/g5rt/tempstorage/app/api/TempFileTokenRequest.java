package com.e1c.g5rt.tempstorage.app.api;

import java.time.Duration;

/** A request for the token of a new temporary file with a name and a lifetime. */
public final class TempFileTokenRequest {
    private final String fileName;
    private final Duration tokenLifetime;

    private TempFileTokenRequest(Builder builder) {
        this.fileName = builder.fileName;
        this.tokenLifetime = builder.tokenLifetime;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getFileName() {
        return fileName;
    }

    /** @return the lifetime, or null for the storage's default */
    public Duration getTokenLifetime() {
        return tokenLifetime;
    }

    /** Builds a {@link TempFileTokenRequest}. */
    public static final class Builder {
        private String fileName;
        private Duration tokenLifetime;

        private Builder() {
        }

        public Builder setFileName(String fileName) {
            this.fileName = fileName;
            return this;
        }

        public Builder setTokenLifetime(Duration tokenLifetime) {
            this.tokenLifetime = tokenLifetime;
            return this;
        }

        public TempFileTokenRequest build() {
            return new TempFileTokenRequest(this);
        }
    }
}
