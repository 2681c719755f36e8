package com.e1c.g5rt.server.appmanager.app.api.application;

import com.e1c.g5.i18n.ILocalizedStringSupplier;
import com.e1c.g5rt.server.appmanager.app.api.ApplicationBaseException;

/** The application's data must be up to date for the requested operation. */
public class NotUpToDateException extends ApplicationBaseException {
    public NotUpToDateException(ILocalizedStringSupplier message) {
        super(message);
    }
}
