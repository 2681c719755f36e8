package com.e1c.g5rt.server.appmanager.app.api.application;

import com.e1c.g5.i18n.ILocalizedStringSupplier;

import java.util.Collection;

/** An application could not be initialized or started; built from failures, it carries them as suppressed. */
public class ApplicationInitializationException extends ApplicationInternalException {
    public ApplicationInitializationException(ILocalizedStringSupplier message) {
        super(message);
    }

    public ApplicationInitializationException(ILocalizedStringSupplier message, Throwable cause) {
        super(message, cause);
    }

    public ApplicationInitializationException(Collection<? extends Throwable> preconditionFailures) {
        super(preconditionFailures);
    }
}
