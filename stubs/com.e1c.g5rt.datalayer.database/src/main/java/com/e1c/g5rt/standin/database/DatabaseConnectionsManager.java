package com.e1c.g5rt.standin.database;

import com.e1c.chassis.app.instance.api.IInstance;
import com.e1c.g5rt.datalayer.database.DatabaseConnectionException;
import com.e1c.g5rt.datalayer.database.DatabaseConnectionException.DatabaseExceptionCause;
import com.e1c.g5rt.datalayer.database.IDatabaseConnectionsManager;
import com.e1c.g5rt.datalayer.database.StringDatabaseConnectionInfo;
import com.e1c.g5rt.datalayer.database.UnsupportedDatabaseException;
import com.e1c.g5rt.utils.common.io.FileUtils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Stand-in: the server's database connections manager. File ({@code jdbc:dbeng8:<path>}) and SQLite
 * ({@code jdbc:sqlite:<path>}) databases are created and dropped as the file at their path; every other kind is
 * unsupported. The storages' data of a local database lies beside it in {@code <path>.storage}, that of any other
 * database under the instance data directory.
 */
@Component("StandIn.DatabaseConnectionsManager")
public class DatabaseConnectionsManager implements IDatabaseConnectionsManager {
    private static final List<String> LOCAL_PREFIXES = List.of("jdbc:dbeng8:", "jdbc:sqlite:");

    private final IInstance instance;

    @Autowired
    public DatabaseConnectionsManager(IInstance instance) {
        this.instance = instance;
    }

    @Override
    public void createDatabase(StringDatabaseConnectionInfo db) {
        Path file = requireLocal(db);
        if (Files.exists(file)) {
            throw new DatabaseConnectionException(DatabaseExceptionCause.DATABASE_ALREADY_EXISTS,
                    "Database already exists: " + file, null);
        }
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
            Files.createFile(file);
        } catch (IOException e) {
            throw new DatabaseConnectionException(DatabaseExceptionCause.DATABASE_CONNECTION_PROBLEM,
                    "Cannot create database " + file, e);
        }
    }

    @Override
    public void dropDatabase(StringDatabaseConnectionInfo db) {
        Path file = requireLocal(db);
        if (!Files.exists(file)) {
            throw new DatabaseConnectionException(DatabaseExceptionCause.DATABASE_DOES_NOT_EXIST,
                    "Database does not exist: " + file, null);
        }
        try {
            FileUtils.deleteDir(file.toFile());
            FileUtils.deleteDir(getDataDirectory(db).toFile());
        } catch (UncheckedIOException e) {
            throw new DatabaseConnectionException(DatabaseExceptionCause.DATABASE_CONNECTION_PROBLEM,
                    "Cannot drop database " + file, e.getCause());
        }
    }

    @Override
    public Path getDataDirectory(StringDatabaseConnectionInfo db) {
        Optional<Path> local = localPath(db);
        if (local.isPresent()) {
            return Path.of(local.get() + ".storage");
        }
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(db.getConnectionString().getBytes(StandardCharsets.UTF_8));
            return instance.getDataDirectory().resolve("database-data")
                    .resolve(HexFormat.of().formatHex(hash, 0, 16));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Path requireLocal(StringDatabaseConnectionInfo db) {
        // The message leaves out the connection string, which may hold a password.
        return localPath(db).orElseThrow(() -> new UnsupportedDatabaseException(
                "Only file and SQLite databases are supported"));
    }

    private static Optional<Path> localPath(StringDatabaseConnectionInfo db) {
        String s = db.getConnectionString();
        return LOCAL_PREFIXES.stream().filter(s::startsWith).findFirst()
                .map(prefix -> Path.of(s.substring(prefix.length())));
    }
}
