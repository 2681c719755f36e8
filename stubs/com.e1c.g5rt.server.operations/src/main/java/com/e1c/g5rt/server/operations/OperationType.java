package com.e1c.g5rt.server.operations;

/** The kind of an {@link Operation}. */
public enum OperationType {
    /** Submitted through {@link OperationManager}. */
    APPLICATION,
    /** Started through {@link LongOperationManager}. */
    LONG
}
