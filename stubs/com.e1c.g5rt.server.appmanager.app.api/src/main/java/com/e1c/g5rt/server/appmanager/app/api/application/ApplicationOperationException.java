package com.e1c.g5rt.server.appmanager.app.api.application;

import com.e1c.g5.i18n.ILocalizedStringSupplier;
import com.e1c.g5rt.server.appmanager.app.api.ApplicationBaseException;

/** The application's state does not allow the requested operation. */
public class ApplicationOperationException extends ApplicationBaseException {
    public ApplicationOperationException(ILocalizedStringSupplier message) {
        super(message);
    }
}
