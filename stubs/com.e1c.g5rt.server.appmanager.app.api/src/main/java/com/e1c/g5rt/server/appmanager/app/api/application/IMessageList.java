package com.e1c.g5rt.server.appmanager.app.api.application;

import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;
import com.e1c.g5.i18n.RuString;

/** The messages of the application manager's API; each returns its Russian text with {n} filled in. */
@Localizable
public interface IMessageList {
    IMessageList Messages = LocalizableFactory.create(IMessageList.class);

    @RuString("Тип СУБД не поддерживается.")
    String unsupported_db();

    @RuString("Неизвестная ошибка при обращении к базе данных.")
    String unknown_problem();

    @RuString("База данных уже существует.")
    String databaseAlreadyExists();

    @RuString("Источник данных закрыт.")
    String datasourceIsClosed();

    @RuString("База данных не существует.")
    String databaseDoesNotExist();

    @RuString("Неверный пароль пользователя базы данных.")
    String databaseInvalidPassword();

    @RuString("Не удалось инициализировать драйвер базы данных.")
    String driverInitializationProblem();

    @RuString("Не удалось подключиться к базе данных.")
    String databaseConnectionProblem();

    @RuString("Приложение {0} не найдено.")
    String applicationNotFound(String applicationId);

    @RuString("Запрос {0} не найден.")
    String requestNotFound(String requestId);

    @RuString("Список пользователей {0} не найден.")
    String userListNotFound(String userListId);
}
