package com.e1c.g5rt.server.appmanager.app.api.application;

import com.e1c.g5.i18n.ILocalizedStringSupplier;
import com.e1c.g5rt.server.appmanager.app.api.ApplicationBaseException;

/** Updating an application's project failed. */
public class ApplicationUpdateException extends ApplicationBaseException {
    public ApplicationUpdateException(ILocalizedStringSupplier message) {
        super(message);
    }

    public ApplicationUpdateException(ILocalizedStringSupplier message, Throwable cause) {
        super(message, cause);
    }
}
