/*
 * Holds the registry that maps each database type to its DatabaseOperations strategy. The registry
 * is filled once at activation and then read by ServerDatabaseManager. File and SQLite strategies
 * receive an ApplicationsInstance built from the instance data directory; the Postgres and SQL
 * Server strategies need no extra state.
 */
package com.e1c.g5rt.server.appmanager.app.internal.database.dbmanager;

import com.e1c.annotations.Nullable;
import com.e1c.chassis.app.instance.api.IInstance;
import com.e1c.chassis.app.lifecycle.api.Activate;
import com.e1c.chassis.app.lifecycle.api.LifecycleGroup;
import com.e1c.g5rt.app.manager.domain.application.ApplicationsInstance;
import com.e1c.g5rt.app.manager.domain.database.DatabaseType;
import com.google.common.collect.ImmutableMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Поставщик специфичных для СУБД операций.
 */
@Component("AppManager.DbmsSpecificOperationsProvider")
final class DbmsOperationsProvider {
  private final ApplicationsInstance applicationsInstance;

  /**
   * Null until initOperations has run, so getOperations must not be called before activation.
   */
  private ImmutableMap<DatabaseType, DatabaseOperations> operationsByType;

  @Autowired
  DbmsOperationsProvider(IInstance instance) {
    this.applicationsInstance = new ApplicationsInstance(instance.getDataDirectory());
  }

  /**
   * Runs in the infrastructure-init lifecycle group and builds an immutable map with four entries;
   * adding a database type requires adding a line here.
   */
  @Activate
  @LifecycleGroup("InfrastructureComponents-Init")
  void initOperations() {
    ImmutableMap.Builder<DatabaseType, DatabaseOperations> builder = ImmutableMap.builder();

    builder.put(DatabaseType.FILE, new FileDatabaseOperations(applicationsInstance));
    builder.put(DatabaseType.SQLITE, new SqliteDatabaseOperations(applicationsInstance));
    builder.put(DatabaseType.POSTGRES, new PostgresDatabaseOperations());
    builder.put(DatabaseType.SQL_SERVER, new SqlServerDatabaseOperations());

    operationsByType = builder.build();
  }

  @Nullable
  DatabaseOperations getOperations(DatabaseType databaseType) {
    // Returns null for a type with no registered strategy; ServerDatabaseManager turns that into
    // DatabaseManagerException.
    return operationsByType.get(databaseType);
  }
}
