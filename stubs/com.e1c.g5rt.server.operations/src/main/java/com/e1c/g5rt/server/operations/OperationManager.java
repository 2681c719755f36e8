package com.e1c.g5rt.server.operations;

import java.util.stream.Stream;

/** Runs operations asynchronously; operations on one resource key that are not parallel never overlap. */
public interface OperationManager {

    /**
     * @param request the operation to run
     * @return its handle, at once
     */
    <R> Operation<R> submit(OperationRequest<R> request);

    /**
     * @param key a resource key
     * @return the known operations on that key
     */
    Stream<Operation<?>> getOperations(String key);
}
