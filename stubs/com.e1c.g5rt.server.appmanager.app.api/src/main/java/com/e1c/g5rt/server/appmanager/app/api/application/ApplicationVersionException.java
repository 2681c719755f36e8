package com.e1c.g5rt.server.appmanager.app.api.application;

import com.e1c.g5.i18n.ILocalizedStringSupplier;
import com.e1c.g5rt.server.appmanager.app.api.ApplicationBaseException;

/** The version a caller names does not match the application's settings. */
public class ApplicationVersionException extends ApplicationBaseException {
    public ApplicationVersionException(ILocalizedStringSupplier message) {
        super(message);
    }
}
