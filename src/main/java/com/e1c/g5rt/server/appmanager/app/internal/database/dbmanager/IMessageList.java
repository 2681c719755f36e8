/*
 * Localized messages of the database manager. LocalizableFactory builds the shared Messages
 * instance, which puts the database type id given to the method into placeholder {0} of the
 * annotated Russian text.
 */
package com.e1c.g5rt.server.appmanager.app.internal.database.dbmanager;

import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;
import com.e1c.g5.i18n.RuString;

/**
 * Messages of the database manager.
 */
@Localizable
interface IMessageList {
    IMessageList Messages = LocalizableFactory.create(IMessageList.class);

    @RuString("Тип базы данных \"{0}\" не поддерживается.")
    String error_given_database_type_is_not_supported(String databaseTypeId);
}
