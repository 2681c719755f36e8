package com.e1c.g5rt.datalayer.database;

import java.util.Objects;

/** A database given by its connection string; equal strings mean the same database. */
public class StringDatabaseConnectionInfo {
    private final String connectionString;

    public StringDatabaseConnectionInfo(String connectionString) {
        this.connectionString = Objects.requireNonNull(connectionString, "connectionString");
    }

    public String getConnectionString() {
        return connectionString;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StringDatabaseConnectionInfo other && connectionString.equals(other.connectionString);
    }

    @Override
    public int hashCode() {
        return connectionString.hashCode();
    }

    @Override
    public String toString() {
        return connectionString;
    }
}
