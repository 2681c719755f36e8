package com.e1c.g5rt.server.appmanager.app.api.application;

import com.e1c.g5.i18n.ILocalizedStringSupplier;
import com.e1c.g5rt.server.appmanager.app.api.ApplicationBaseException;

/** An application archive cannot be unpacked. */
public class ArchiveExtractionException extends ApplicationBaseException {
    public ArchiveExtractionException(ILocalizedStringSupplier message, Throwable cause) {
        super(message, cause);
    }
}
