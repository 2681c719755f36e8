package com.e1c.g5rt.server.appmanager.app.api.application;

import com.e1c.g5.i18n.ILocalizedStringSupplier;
import com.e1c.g5rt.server.appmanager.app.api.ApplicationBaseException;

/** The application's database cannot be used. */
public class ApplicationDataAccessException extends ApplicationBaseException {
    public ApplicationDataAccessException(ILocalizedStringSupplier message, Throwable cause) {
        super(message, cause);
    }
}
