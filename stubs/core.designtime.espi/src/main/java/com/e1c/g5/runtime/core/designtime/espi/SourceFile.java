package com.e1c.g5.runtime.core.designtime.espi;

import java.io.InputStream;
import java.util.function.Supplier;

/**
 * A project source file: its relative path ('/' or the platform separator) and a supplier of its content. The size
 * is accepted but not kept.
 */
public final class SourceFile {
    private final String folder;
    private final String name;
    private final Supplier<InputStream> content;

    public SourceFile(String path, Supplier<InputStream> content, long size) {
        String p = path.replace('\\', '/');
        int slash = p.lastIndexOf('/');
        this.folder = slash < 0 ? "" : p.substring(0, slash);
        this.name = p.substring(slash + 1);
        this.content = content;
    }

    /** The parent part of the path, "" when there is none. */
    public String getFolder() {
        return folder;
    }

    public String getName() {
        return name;
    }

    /** The path as given, with '/' separators. */
    public String getPath() {
        return folder.isEmpty() ? name : folder + "/" + name;
    }

    public InputStream openStream() {
        return content.get();
    }
}
