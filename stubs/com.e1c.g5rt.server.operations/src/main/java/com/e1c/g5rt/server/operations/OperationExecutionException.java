package com.e1c.g5rt.server.operations;

/** Wraps a failure of an operation's action that is no unchecked exception. */
public class OperationExecutionException extends OperationException {

    private static final long serialVersionUID = 1L;

    /** @param cause the action's failure */
    public OperationExecutionException(Throwable cause) {
        super(cause);
    }
}
