package com.e1c.g5rt.server.operations;

import java.util.List;
import java.util.Optional;

/** Starts long operations and finds them again. */
public interface LongOperationManager {

    /**
     * @param request the operation, built by {@link LongOperationBuilder}
     * @return its handle, at once
     */
    <T> LongOperation<T> startOperation(OperationRequest<T> request);

    /**
     * @param operationId the operation's id
     * @param operationType its type
     * @return the operation, if known
     */
    Optional<LongOperation<?>> findOperation(String operationId, String operationType);

    /** @return all known operations */
    List<LongOperation<?>> getOperations();
}
