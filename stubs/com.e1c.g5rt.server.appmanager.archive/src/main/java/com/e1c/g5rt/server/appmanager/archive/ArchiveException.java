package com.e1c.g5rt.server.appmanager.archive;

import com.e1c.g5.i18n.ILocalizedStringSupplier;

/** An archive was rejected or could not be read. */
public class ArchiveException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final transient ILocalizedStringSupplier message;

    /** @param message the failure's text */
    public ArchiveException(ILocalizedStringSupplier message) {
        this(message, null);
    }

    /**
     * @param message the failure's text
     * @param cause the underlying failure
     */
    public ArchiveException(ILocalizedStringSupplier message, Throwable cause) {
        super(cause);
        this.message = message;
    }

    /** @return the failure's text */
    public ILocalizedStringSupplier getErrorMessage() {
        return message;
    }

    @Override
    public String getMessage() {
        return message.get();
    }
}
