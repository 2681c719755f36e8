/*
 * Per-database-type strategy that derives an application's own database settings from
 * instance-level settings and an application id.
 */
package com.e1c.g5rt.server.appmanager.app.internal.database.dbmanager;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.app.manager.domain.application.ApplicationDatabaseSettings;

interface DatabaseOperations {
  ApplicationDatabaseSettings createSettings(
      @Nullable ApplicationDatabaseSettings databaseInstanceSettings,
      @Nullable String applicationId);
}
