package com.e1c.g5rt.server.appmanager.app.api.application;

import com.e1c.g5.i18n.ILocalizedStringSupplier;
import com.e1c.g5rt.server.appmanager.app.api.ApplicationBaseException;

/** An operation on an application's users failed. */
public class ApplicationOperationException2 extends ApplicationBaseException {
    public ApplicationOperationException2(ILocalizedStringSupplier message, Throwable cause) {
        super(message, cause);
    }
}
