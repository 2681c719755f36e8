package com.e1c.g5rt.server.appmanager.app.api.application;

import com.e1c.g5.i18n.ILocalizedStringSupplier;
import com.e1c.g5rt.server.appmanager.app.api.ApplicationBaseException;

/** A file is not a valid application project. */
public class InvalidProjectException extends ApplicationBaseException {
    public InvalidProjectException(ILocalizedStringSupplier message) {
        super(message);
    }
}
