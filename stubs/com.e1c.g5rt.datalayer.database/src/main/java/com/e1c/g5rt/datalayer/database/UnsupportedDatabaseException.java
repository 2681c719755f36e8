package com.e1c.g5rt.datalayer.database;

/** The kind of database a connection string names is not supported. */
public class UnsupportedDatabaseException extends RuntimeException {
    public UnsupportedDatabaseException(String message) {
        super(message);
    }
}
