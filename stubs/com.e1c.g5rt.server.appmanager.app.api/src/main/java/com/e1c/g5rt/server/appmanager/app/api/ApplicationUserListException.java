package com.e1c.g5rt.server.appmanager.app.api;

import com.e1c.g5.i18n.ILocalizedStringSupplier;

/** A user list that an application request names cannot be used. */
public class ApplicationUserListException extends ApplicationBaseException {
    public ApplicationUserListException(ILocalizedStringSupplier message) {
        super(message);
    }
}
