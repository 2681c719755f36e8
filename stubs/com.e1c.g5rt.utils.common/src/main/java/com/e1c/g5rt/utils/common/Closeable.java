package com.e1c.g5rt.utils.common;

/** A scope handle whose {@link #close()} throws no checked exception. */
public interface Closeable extends AutoCloseable {
    /** Ends the scope. */
    @Override
    void close();
}
