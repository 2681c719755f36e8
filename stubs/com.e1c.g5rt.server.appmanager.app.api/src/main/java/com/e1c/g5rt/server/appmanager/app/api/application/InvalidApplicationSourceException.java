package com.e1c.g5rt.server.appmanager.app.api.application;

import com.e1c.g5.i18n.ILocalizedStringSupplier;
import com.e1c.g5rt.server.appmanager.app.api.ApplicationBaseException;

/** An application project source is not valid. */
public class InvalidApplicationSourceException extends ApplicationBaseException {
    public InvalidApplicationSourceException(ILocalizedStringSupplier message, Throwable cause) {
        super(message, cause);
    }
}
