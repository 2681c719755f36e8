package com.e1c.g5rt.server.appmanager.app.internal.database.dbmanager;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.app.manager.domain.application.ApplicationDatabaseSettings;
import com.e1c.g5rt.app.manager.domain.database.DatabaseType;

/**
 * The parameters are nullable here, but the Postgres and SQL Server operations reject settings
 * that are not of their own type, including null.
 */
public interface DatabaseManager {

  /**
   * Создает на основе настроек экземпляра бд уникальные настройки для приложения.
   *
   * @param databaseType Тип бд, настройки которого запрашиваются.
   * @param databaseInstanceSettings настройки экземпляра бд
   * @param applicationId идентификатор приложения, для которого создаются настройки
   *
   * @return Настройки БД приложения.
   * @throws DatabaseManagerException в случае ошибки формирования настроек бд.
   */
  ApplicationDatabaseSettings createSettings(
      DatabaseType databaseType,
      @Nullable ApplicationDatabaseSettings databaseInstanceSettings,
      @Nullable String applicationId);

}
