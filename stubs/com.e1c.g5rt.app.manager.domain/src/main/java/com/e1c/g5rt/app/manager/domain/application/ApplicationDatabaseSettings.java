package com.e1c.g5rt.app.manager.domain.application;

import com.e1c.g5rt.app.manager.domain.database.DatabaseType;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * Where an application's database lives. Immutable; one implementation per {@link DatabaseType}.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "databaseType")
@JsonSubTypes({
        @JsonSubTypes.Type(value = FileDatabaseSettings.class, name = "FILE"),
        @JsonSubTypes.Type(value = SqlLiteSettings.class, name = "SQLITE"),
        @JsonSubTypes.Type(value = PostgresSettings.class, name = "POSTGRES"),
        @JsonSubTypes.Type(value = SqlServerSettings.class, name = "SQL_SERVER")})
public interface ApplicationDatabaseSettings {

    DatabaseType databaseType();

    /** The connection string of the application database. */
    String connectionString();

    /** The connection string of the scheduled-job store. */
    String scheduledJobConnectionString();

    /** A copy of the same kind that differs only in the database name. */
    ApplicationDatabaseSettings withDatabaseName(String name);
}
