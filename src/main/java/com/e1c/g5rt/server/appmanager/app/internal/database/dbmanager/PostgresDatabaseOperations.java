/*
 * Derives per-application Postgres settings from the instance's Postgres settings. The host, port,
 * user and password are reused, and only a new database name is generated. The application id is
 * not used.
 */
package com.e1c.g5rt.server.appmanager.app.internal.database.dbmanager;

import com.e1c.g5rt.app.manager.domain.application.ApplicationDatabaseSettings;
import com.e1c.g5rt.app.manager.domain.application.PostgresSettings;
import com.e1c.g5rt.bytes.ByteString;
import com.e1c.g5rt.utils.crypto.CryptoUtils;
import com.google.common.base.Preconditions;
import com.google.common.io.BaseEncoding;

final class PostgresDatabaseOperations implements DatabaseOperations {

  @Override
  public ApplicationDatabaseSettings createSettings(
      ApplicationDatabaseSettings databaseSettings,
      String applicationId) {
    // A null or non-Postgres settings object fails here with IllegalArgumentException before any
    // name is built.
    Preconditions.checkArgument(databaseSettings instanceof PostgresSettings, "databaseSettings must be PostgresSettings");
    PostgresSettings postgresSettings = (PostgresSettings) databaseSettings;

    ByteString randomBytes = CryptoUtils.generateSecureRandomBytes().substring(0, 5);
    // Keeps the last five characters of the instance database name and appends eight base32
    // characters from five random bytes. For example, "erp_store" gives "store" plus eight
    // characters. A name shorter than five characters makes substring throw.
    String uniqueDbName = postgresSettings.getDatabaseName().substring(
        postgresSettings.getDatabaseName().length() - 5
    ) + BaseEncoding.base32().omitPadding().encode(randomBytes.toByteArray());

    return PostgresSettings.builder()
        .setDatabaseName(uniqueDbName)
        .setPassword(postgresSettings.getPassword())
        .setPort(postgresSettings.getPort())
        .setHost(postgresSettings.getHost())
        .setUser(postgresSettings.getUser()).build();

  }

}
