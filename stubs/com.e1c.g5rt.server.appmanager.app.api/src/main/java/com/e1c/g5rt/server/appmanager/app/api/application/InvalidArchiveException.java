package com.e1c.g5rt.server.appmanager.app.api.application;

import com.e1c.g5.i18n.ILocalizedStringSupplier;
import com.e1c.g5rt.server.appmanager.app.api.ApplicationBaseException;

/** A file is not a valid application archive. */
public class InvalidArchiveException extends ApplicationBaseException {
    public InvalidArchiveException(ILocalizedStringSupplier message) {
        super(message);
    }
}
