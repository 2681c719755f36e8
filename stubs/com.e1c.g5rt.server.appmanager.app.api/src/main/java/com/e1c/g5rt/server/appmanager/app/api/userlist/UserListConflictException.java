package com.e1c.g5rt.server.appmanager.app.api.userlist;

import com.e1c.g5.i18n.ILocalizedStringSupplier;
import com.e1c.g5rt.server.appmanager.app.api.ApplicationBaseException;

/** A user list conflicts with one that is already there. */
public class UserListConflictException extends ApplicationBaseException {
    public UserListConflictException(ILocalizedStringSupplier message) {
        super(message);
    }
}
