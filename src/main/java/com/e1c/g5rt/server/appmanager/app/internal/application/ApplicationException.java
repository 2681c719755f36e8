/*
 * Internal application error that carries a localized message supplier and an optional cause,
 * passing both unchanged to ApplicationBaseException.
 */
package com.e1c.g5rt.server.appmanager.app.internal.application;

import com.e1c.g5.i18n.ILocalizedStringSupplier;
import com.e1c.g5rt.server.appmanager.app.api.ApplicationBaseException;

public class ApplicationException extends ApplicationBaseException {

    public ApplicationException(ILocalizedStringSupplier messageSupplier) {
        super(messageSupplier);
    }

    public ApplicationException(ILocalizedStringSupplier messageSupplier, Throwable cause) {
        super(messageSupplier, cause);
    }

}
