package com.e1c.g5rt.app.manager.domain.application;

import com.e1c.g5rt.app.manager.domain.database.DatabaseType;

import lombok.Builder;
import lombok.Value;
import lombok.With;
import lombok.extern.jackson.Jacksonized;

/**
 * A PostgreSQL database on a server.
 */
@Value
@Builder(setterPrefix = "set")
@Jacksonized
public class PostgresSettings implements ApplicationDatabaseSettings {
    @With
    String databaseName;
    String host;
    int port;
    String user;
    String password;

    @Override
    public DatabaseType databaseType() {
        return DatabaseType.POSTGRES;
    }

    @Override
    public String connectionString() {
        return "jdbc:postgresql://" + host + ":" + port + "/" + databaseName + "?user=" + user + "&password=" + password;
    }

    @Override
    public String scheduledJobConnectionString() {
        return connectionString();
    }
}
