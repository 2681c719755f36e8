package com.e1c.g5rt.server.appmanager.app.api;

import com.e1c.g5.i18n.ILocalizedStringSupplier;

/** The caller may not access the application. */
public class ApplicationAccessException extends ApplicationBaseException {
    public ApplicationAccessException(ILocalizedStringSupplier message) {
        super(message);
    }
}
