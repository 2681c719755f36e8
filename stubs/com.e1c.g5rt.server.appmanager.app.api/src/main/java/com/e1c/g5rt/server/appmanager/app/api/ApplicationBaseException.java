package com.e1c.g5rt.server.appmanager.app.api;

import com.e1c.g5.i18n.ILocalizedStringSupplier;

/**
 * Root of the application manager's localized exceptions: the message is computed by the supplier
 * each time {@link #getMessage()} or {@link #getLocalizedMessage()} is asked for.
 */
public class ApplicationBaseException extends RuntimeException {
    private final ILocalizedStringSupplier messageSupplier;

    public ApplicationBaseException(ILocalizedStringSupplier messageSupplier) {
        this.messageSupplier = messageSupplier;
    }

    public ApplicationBaseException(ILocalizedStringSupplier messageSupplier, Throwable cause) {
        super(null, cause);
        this.messageSupplier = messageSupplier;
    }

    @Override
    public String getMessage() {
        return messageSupplier.get();
    }

    @Override
    public String getLocalizedMessage() {
        return getMessage();
    }
}
