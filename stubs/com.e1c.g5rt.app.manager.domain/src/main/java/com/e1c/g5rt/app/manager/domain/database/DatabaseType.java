package com.e1c.g5rt.app.manager.domain.database;

/**
 * The kind of database an application uses. FILE and SQLITE are local; the others are server
 * DBMSs.
 */
public enum DatabaseType {
    FILE("file", "File"),
    SQLITE("sqlite", "SQLite"),
    POSTGRES("postgres", "PostgreSQL"),
    SQL_SERVER("sqlserver", "Microsoft SQL Server");

    private final String id;
    private final String displayName;

    DatabaseType(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }
}
