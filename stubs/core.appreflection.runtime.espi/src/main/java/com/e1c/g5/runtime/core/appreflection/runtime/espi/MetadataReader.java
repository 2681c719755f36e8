package com.e1c.g5.runtime.core.appreflection.runtime.espi;

import java.util.List;

/** A cursor over an application's metadata items. */
public interface MetadataReader extends AutoCloseable {
    /** The next items, at most {@code maxCount}; null (never an empty list) when no items remain. */
    List<MetadataItem> read(int maxCount);

    @Override
    void close();
}
