/*
 * Derives per-application SQL Server settings from the instance's SQL Server settings. The host,
 * port, instance, user and password are copied, and a new database name is generated. The
 * application id is not used.
 */
package com.e1c.g5rt.server.appmanager.app.internal.database.dbmanager;

import com.e1c.g5rt.app.manager.domain.application.ApplicationDatabaseSettings;
import com.e1c.g5rt.app.manager.domain.application.SqlServerSettings;
import com.e1c.g5rt.bytes.ByteString;
import com.e1c.g5rt.utils.crypto.CryptoUtils;
import com.google.common.base.Preconditions;
import com.google.common.io.BaseEncoding;

final class SqlServerDatabaseOperations implements DatabaseOperations {

  @Override
  public ApplicationDatabaseSettings createSettings(
      ApplicationDatabaseSettings databaseSettings,
      String applicationId) {
    // A null or non-SQL Server settings object is rejected with IllegalArgumentException.
    Preconditions.checkArgument(databaseSettings instanceof SqlServerSettings,
        "databaseSettings must be PostgresSettings");
    SqlServerSettings sqlServerSettings = (SqlServerSettings) databaseSettings;

    ByteString randomBytes =
        CryptoUtils.generateSecureRandomBytes().substring(0, 5);
    String postfix = BaseEncoding.base32()
        .omitPadding()
        .encode(randomBytes.toByteArray());
    // Keeps the last six characters of the instance database name and appends the eight-character
    // base32 postfix. For example, "erp_master" gives "master" plus eight characters. A name
    // shorter than six characters makes substring throw.
    String uniqueDbName = sqlServerSettings.getDatabaseName().substring(
        sqlServerSettings.getDatabaseName().length() - 6
    ) + postfix;

    return SqlServerSettings.builder()
        .setDatabaseName(uniqueDbName)
        .setInstance(sqlServerSettings.getInstance())
        .setPort(sqlServerSettings.getPort())
        .setHost(sqlServerSettings.getHost())
        .setPassword(sqlServerSettings.getPassword())
        .setUser(sqlServerSettings.getUser())
        .build();
  }

}
