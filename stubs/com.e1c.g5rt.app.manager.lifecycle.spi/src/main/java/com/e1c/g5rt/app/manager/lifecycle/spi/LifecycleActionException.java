package com.e1c.g5rt.app.manager.lifecycle.spi;

import com.e1c.g5.i18n.ILocalizedStringSupplier;

/** The failure of a lifecycle action. */
public class LifecycleActionException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final transient ILocalizedStringSupplier message;

    /** @param message the failure's text */
    public LifecycleActionException(ILocalizedStringSupplier message) {
        this(message, null);
    }

    /**
     * @param message the failure's text
     * @param cause the underlying failure
     */
    public LifecycleActionException(ILocalizedStringSupplier message, Throwable cause) {
        super(cause);
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message.get();
    }
}
