package com.e1c.g5rt.server.operations;

/** A failure of an operation itself, such as its cancellation, or of its action. */
public class OperationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * @param message the failure's text
     * @param cause the underlying failure, or {@code null}
     */
    public OperationException(String message, Throwable cause) {
        super(message, cause);
    }

    /** @param cause the underlying failure */
    public OperationException(Throwable cause) {
        super(cause);
    }
}
