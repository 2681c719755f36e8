/*
 * Declares the localized validation messages as interface methods, each tagged with its Russian
 * text. LocalizableFactory builds the implementation, and the checks reach it through the shared
 * Messages constant. Markers such as {0} stand for method arguments by zero-based position.
 */
package com.e1c.g5rt.server.appmanager.app.internal.application.validation;

import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;
import com.e1c.g5.i18n.RuString;

@Localizable
interface IMessageList {

    /**
     * Interface fields are implicitly public static final, so this single factory-built instance
     * is shared by every check in the package.
     */
    IMessageList Messages = LocalizableFactory.create(IMessageList.class);

    @RuString("Не указан адрес публикации приложения.")
    String publicationUriIsNotSet();

    @RuString("Не указано имя публикации приложения.")
    String publicationNameIsNotSet();

    @RuString("Не указан токен, указывающий на файл выгрузки.")
    String dumpFileTokenIsNotSet();

    @RuString("Не указан токен, указывающий на файл архива проекта.")
    String projectArchiveFileTokenIsNotSet();

    @RuString("Неправильный формат адреса публикации.")
    String invalidConnectionUrl();

    @RuString("Перечень списков пользователей должен включать список по умолчанию.")
    String userListsShouldIncludeDefaultUserList();

    @RuString("Некорректный тип СУБД. Допустимые значения: {0}.")
    String databaseTypeNotInList(String types);

    @RuString("Некорректный часовой пояс.")
    String timeZoneInvalid();

    @RuString("Не указан ID приложения, на основе которого создается приложение новой версии.")
    String existedAppIdIsNotSet();

    @RuString("Недопустимое имя базы данных \"{0}\".")
    String invalidDbName(String databaseName);

    /**
     * The arguments are given as name, actual length, maximum, while the text shows the maximum
     * ({2}) first. SqlServerDbNameCheck passes them in that order, for example a 124-character
     * name with 123.
     */
    @RuString("Максимальная допустимая длинна имени базы данных равна {2}, однако длина заданного имени \"{0}\" составляет {1}.")
    String dbNameMaxLength(
            String databaseName,
            int nameLength,
            int maxLength
    );

    @RuString("Неподдерживаемый тип базы данных {0}.")
    String unsupportedDbType(String dbType);

    @RuString("Некорректный адрес публикации приложения.")
    String publicationUriInvalid();

    /**
     * Used by ApplicationIdUniqueCheck with the ID's serialized string.
     */
    @RuString("Приложение \"{0}\" уже существует.")
    String applicationAlreadyExist(String applicationId);

    /**
     * Used by PublicationUriUniqueCheck with the URI that is already taken.
     */
    @RuString("Адрес публикации приложения \"{0}\" уже используется другим приложением.")
    String publicationUriNotUnique(String publicationUri);

    @RuString("Хранилище \"{0}\" не найдено.")
    String storageNotFound(String storageName);

    @RuString("Хранилище \"{0}\" не является внешним.")
    String storageNotExternal(String storageName);
}
