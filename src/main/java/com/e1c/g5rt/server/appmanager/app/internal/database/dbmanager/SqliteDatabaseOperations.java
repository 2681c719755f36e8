/*
 * Creates SQLite settings for a database named after the application id plus a random suffix,
 * located through ApplicationsInstance. The incoming instance settings are ignored.
 */
package com.e1c.g5rt.server.appmanager.app.internal.database.dbmanager;

import com.e1c.g5rt.app.manager.domain.application.ApplicationDatabaseSettings;
import com.e1c.g5rt.app.manager.domain.application.ApplicationsInstance;
import com.e1c.g5rt.app.manager.domain.application.SqlLiteSettings;
import com.e1c.g5rt.bytes.ByteString;
import com.e1c.g5rt.utils.crypto.CryptoUtils;
import com.google.common.io.BaseEncoding;

final class SqliteDatabaseOperations implements DatabaseOperations {

  private final ApplicationsInstance applicationsInstance;

  SqliteDatabaseOperations(ApplicationsInstance applicationsInstance) {
    this.applicationsInstance = applicationsInstance;
  }

  @Override
  public ApplicationDatabaseSettings createSettings(ApplicationDatabaseSettings databaseSettings, String applicationId) {
    // Five random bytes encode to exactly eight base32 characters, so the application "crm" gets a
    // name like "crm_" followed by eight characters.
    ByteString randomBytes = CryptoUtils.generateSecureRandomBytes().substring(0, 5);
    String uniqueDbName = applicationId + "_" + BaseEncoding.base32().omitPadding().encode(randomBytes.toByteArray());
    return SqlLiteSettings.create(applicationsInstance, uniqueDbName);
  }

}
