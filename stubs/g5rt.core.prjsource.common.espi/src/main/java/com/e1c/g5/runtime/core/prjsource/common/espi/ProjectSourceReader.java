package com.e1c.g5.runtime.core.prjsource.common.espi;

import com.e1c.g5.runtime.core.designtime.espi.SourceFile;

import java.util.Collection;

/** A cursor over an application's project source files. */
public interface ProjectSourceReader extends AutoCloseable {
    /** The next files, at most {@code maxCount}; an empty collection when no files remain. */
    Collection<SourceFile> read(int maxCount);

    @Override
    void close();
}
