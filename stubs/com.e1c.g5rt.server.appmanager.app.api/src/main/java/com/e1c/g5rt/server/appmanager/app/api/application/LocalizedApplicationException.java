package com.e1c.g5rt.server.appmanager.app.api.application;

import com.e1c.g5.i18n.ILocalizedStringSupplier;
import com.e1c.g5rt.server.appmanager.app.api.ApplicationBaseException;

/** An application cannot move to the state an action calls for. */
public class LocalizedApplicationException extends ApplicationBaseException {
    public LocalizedApplicationException(ILocalizedStringSupplier message, Throwable cause) {
        super(message, cause);
    }
}
