package com.e1c.g5rt.app.manager.domain.application;

import com.e1c.g5rt.app.manager.domain.database.DatabaseType;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * An SQLite database whose files sit in the directory {@code <databasesDirectory>/<databaseName>}.
 */
public record SqlLiteSettings(String databasesDirectory, String databaseName) implements ApplicationDatabaseSettings {
    private static final String PREFIX = "jdbc:sqlite:";

    /** Settings for a database under the instance data directory; creates its directory. */
    public static SqlLiteSettings create(ApplicationsInstance instance, String databaseName) {
        Path databases = instance.getDatabasesDir();
        try {
            Files.createDirectories(databases.resolve(databaseName));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new SqlLiteSettings(databases.toString(), databaseName);
    }

    @Override
    public DatabaseType databaseType() {
        return DatabaseType.SQLITE;
    }

    @Override
    public String connectionString() {
        return PREFIX + Path.of(databasesDirectory, databaseName, "data.db");
    }

    @Override
    public String scheduledJobConnectionString() {
        return PREFIX + Path.of(databasesDirectory, databaseName, "jobs.db");
    }

    @Override
    public SqlLiteSettings withDatabaseName(String name) {
        return new SqlLiteSettings(databasesDirectory, name);
    }
}
