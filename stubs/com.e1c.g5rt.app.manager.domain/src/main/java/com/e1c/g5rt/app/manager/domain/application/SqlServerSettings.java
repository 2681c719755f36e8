package com.e1c.g5rt.app.manager.domain.application;

import com.e1c.g5rt.app.manager.domain.database.DatabaseType;

import lombok.Builder;
import lombok.Value;
import lombok.With;
import lombok.extern.jackson.Jacksonized;

/**
 * A Microsoft SQL Server database on a server; {@code instance} names the server instance and may
 * be empty.
 */
@Value
@Builder(setterPrefix = "set")
@Jacksonized
public class SqlServerSettings implements ApplicationDatabaseSettings {
    @With
    String databaseName;
    String host;
    String instance;
    int port;
    String user;
    String password;

    @Override
    public DatabaseType databaseType() {
        return DatabaseType.SQL_SERVER;
    }

    @Override
    public String connectionString() {
        String server = instance == null || instance.isEmpty() ? host : host + "\\" + instance;
        return "jdbc:sqlserver://" + server + ":" + port + ";databaseName=" + databaseName + ";user=" + user
                + ";password=" + password;
    }

    @Override
    public String scheduledJobConnectionString() {
        return connectionString();
    }
}
