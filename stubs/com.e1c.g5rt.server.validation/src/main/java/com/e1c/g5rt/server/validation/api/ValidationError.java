package com.e1c.g5rt.server.validation.api;

import com.e1c.g5.i18n.ILocalizedStringSupplier;

/** One failed check: its message and an error code (0 when none is given). */
public final class ValidationError {

    private final int code;
    private final ILocalizedStringSupplier message;

    /**
     * @param code the error code, 0 when none
     * @param message the failure's text
     */
    public ValidationError(int code, ILocalizedStringSupplier message) {
        this.code = code;
        this.message = message;
    }

    /** @return the error code, 0 when none */
    public int getCode() {
        return code;
    }

    /** @return the failure's text */
    public ILocalizedStringSupplier getMessage() {
        return message;
    }
}
