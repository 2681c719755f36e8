/*
 * Unchecked exception raised when database settings for an application cannot be produced, for
 * example for an unsupported database type.
 */
package com.e1c.g5rt.server.appmanager.app.internal.database.dbmanager;

public class DatabaseManagerException extends RuntimeException {
  public DatabaseManagerException(String message) {
    super(message);
  }

  public DatabaseManagerException(String message, Throwable cause) {
    super(message, cause);
  }
}
