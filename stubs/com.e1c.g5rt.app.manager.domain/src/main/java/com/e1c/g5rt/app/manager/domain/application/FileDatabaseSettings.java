package com.e1c.g5rt.app.manager.domain.application;

import com.e1c.g5rt.app.manager.domain.database.DatabaseType;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * A file database in the directory {@code <databasesDirectory>/<databaseName>}. Its connection
 * string is {@code jdbc:dbeng8:} followed by the path of the database file in that directory.
 */
public record FileDatabaseSettings(String databasesDirectory, String databaseName)
        implements ApplicationDatabaseSettings {
    private static final String PREFIX = "jdbc:dbeng8:";

    /** Settings for a database under the instance data directory; creates its directory. */
    public static FileDatabaseSettings create(ApplicationsInstance instance, String databaseName) {
        Path databases = instance.getDatabasesDir();
        try {
            Files.createDirectories(databases.resolve(databaseName));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new FileDatabaseSettings(databases.toString(), databaseName);
    }

    @Override
    public DatabaseType databaseType() {
        return DatabaseType.FILE;
    }

    @Override
    public String connectionString() {
        return PREFIX + Path.of(databasesDirectory, databaseName, "data");
    }

    @Override
    public String scheduledJobConnectionString() {
        return PREFIX + Path.of(databasesDirectory, databaseName, "jobs");
    }

    @Override
    public FileDatabaseSettings withDatabaseName(String name) {
        return new FileDatabaseSettings(databasesDirectory, name);
    }
}
