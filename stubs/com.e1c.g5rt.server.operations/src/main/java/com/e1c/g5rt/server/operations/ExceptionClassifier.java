package com.e1c.g5rt.server.operations;

/** Tells expected failures of operations from internal errors. */
public interface ExceptionClassifier {

    /**
     * @param e the failure, possibly wrapped once
     * @return whether it is one of the known, expected failure types
     */
    boolean classify(Throwable e);
}
