package com.e1c.g5rt.server.operations;

/**
 * A long-running operation that clients poll by id and type.
 *
 * @param <T> the result type
 */
public interface LongOperation<T> extends Operation<T> {
}
