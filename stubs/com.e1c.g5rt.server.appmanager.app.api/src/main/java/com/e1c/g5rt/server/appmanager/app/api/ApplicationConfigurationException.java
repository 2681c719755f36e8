package com.e1c.g5rt.server.appmanager.app.api;

import com.e1c.g5.i18n.ILocalizedStringSupplier;

/** The application's configuration is wrong. */
public class ApplicationConfigurationException extends ApplicationBaseException {
    public ApplicationConfigurationException(ILocalizedStringSupplier message) {
        super(message);
    }
}
