package com.e1c.g5rt.server.appmanager.app.api.application;

import com.e1c.g5.i18n.ILocalizedStringSupplier;
import com.e1c.g5rt.server.appmanager.app.api.ApplicationBaseException;

/** An application's safepoint is missing or ambiguous. */
public class SafepointException extends ApplicationBaseException {
    public SafepointException(ILocalizedStringSupplier message) {
        super(message);
    }
}
