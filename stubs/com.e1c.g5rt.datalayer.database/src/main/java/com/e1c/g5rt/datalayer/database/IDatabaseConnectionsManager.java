package com.e1c.g5rt.datalayer.database;

import java.nio.file.Path;

/** Creates and drops databases by connection string, and locates the data the storages keep in them. */
public interface IDatabaseConnectionsManager {
    /**
     * @throws DatabaseConnectionException when the database exists already or cannot be created
     * @throws UnsupportedDatabaseException when the kind of database is not supported
     */
    void createDatabase(StringDatabaseConnectionInfo db);

    /**
     * @throws DatabaseConnectionException when the database does not exist or cannot be dropped
     * @throws UnsupportedDatabaseException when the kind of database is not supported
     */
    void dropDatabase(StringDatabaseConnectionInfo db);

    /** @return the directory, not necessarily existing, where the storages keep their data of the database */
    Path getDataDirectory(StringDatabaseConnectionInfo db);
}
