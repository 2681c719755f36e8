package com.e1c.g5rt.server.appmanager.app.api.user;

import com.e1c.g5.i18n.ILocalizedStringSupplier;
import com.e1c.g5rt.server.appmanager.app.api.ApplicationBaseException;

/** Managing an application's users failed. */
public class UserManagementException extends ApplicationBaseException {
    public UserManagementException(ILocalizedStringSupplier message) {
        super(message);
    }
}
