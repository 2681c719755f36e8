package com.e1c.g5rt.server.appmanager.app.api.userlist;

import com.e1c.g5.i18n.ILocalizedStringSupplier;
import com.e1c.g5rt.server.appmanager.app.api.ApplicationBaseException;

/** The caller may not use a user list. */
public class UserListAccessException extends ApplicationBaseException {
    public UserListAccessException(ILocalizedStringSupplier message) {
        super(message);
    }
}
