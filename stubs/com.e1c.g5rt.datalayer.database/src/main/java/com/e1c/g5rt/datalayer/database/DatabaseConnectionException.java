package com.e1c.g5rt.datalayer.database;

/** A database cannot be reached, created or dropped, for the reason {@link #getReason()}. */
public class DatabaseConnectionException extends RuntimeException {
    private final DatabaseExceptionCause reason;

    public DatabaseConnectionException(DatabaseExceptionCause reason, String message, Throwable cause) {
        super(message, cause);
        this.reason = reason;
    }

    public DatabaseExceptionCause getReason() {
        return reason;
    }

    /** Why a database operation failed. */
    public enum DatabaseExceptionCause {
        DATABASE_ALREADY_EXISTS,
        DATASOURCE_IS_CLOSED,
        DATABASE_DOES_NOT_EXIST,
        DATABASE_INVALID_PASSWORD,
        DRIVER_INITIALIZATION_PROBLEM,
        DATABASE_CONNECTION_PROBLEM
    }
}
