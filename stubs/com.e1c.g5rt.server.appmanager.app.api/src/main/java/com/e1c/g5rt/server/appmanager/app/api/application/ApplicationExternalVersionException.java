package com.e1c.g5rt.server.appmanager.app.api.application;

import com.e1c.g5.i18n.ILocalizedStringSupplier;
import com.e1c.g5rt.server.appmanager.app.api.ApplicationBaseException;

/** The version a caller names does not match the application's shared settings. */
public class ApplicationExternalVersionException extends ApplicationBaseException {
    public ApplicationExternalVersionException(ILocalizedStringSupplier message) {
        super(message);
    }
}
