package com.e1c.g5.runtime.core.context.rapi;

/** The database client context of an application: its database connection string. */
public final class ClientContext {
    private final String connectionString;

    public ClientContext(String connectionString) {
        this.connectionString = connectionString;
    }

    public String getConnectionString() {
        return connectionString;
    }
}
