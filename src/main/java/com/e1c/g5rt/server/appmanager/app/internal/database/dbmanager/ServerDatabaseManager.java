/*
 * Implements DatabaseManager by delegating to the DatabaseOperations registered for the requested
 * database type in DbmsOperationsProvider. If no strategy is registered for the type, it fails
 * with DatabaseManagerException.
 */
package com.e1c.g5rt.server.appmanager.app.internal.database.dbmanager;

import com.e1c.g5rt.app.manager.domain.application.ApplicationDatabaseSettings;
import com.e1c.g5rt.app.manager.domain.database.DatabaseType;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("AppManager.ServerDatabaseManager")
final class ServerDatabaseManager implements DatabaseManager {

  private final DbmsOperationsProvider operationsProvider;

  @Autowired
  ServerDatabaseManager(DbmsOperationsProvider operationsProvider) {
    this.operationsProvider = operationsProvider;
  }

  @Override
  public ApplicationDatabaseSettings createSettings(
      DatabaseType databaseType,
      ApplicationDatabaseSettings databaseInstanceSettings,
      String applicationId) {

    // Both the instance settings and the application id are passed through unchanged; each
    // strategy decides which of them it uses.
    DatabaseOperations operations = findOperations(databaseType);
    return operations.createSettings(databaseInstanceSettings, applicationId);
  }

  private DatabaseOperations findOperations(DatabaseType databaseType) {
    DatabaseOperations databaseOperations = operationsProvider.getOperations(databaseType);

    if (databaseOperations != null) {
      return databaseOperations;
    }

    // The error message is built from the type's id, so an unsupported type fails here instead of
    // with a null dereference.
    throw new DatabaseManagerException(
        IMessageList.Messages.error_given_database_type_is_not_supported(databaseType.getId())
    );
  }

}
