package com.e1c.g5.runtime.core.appreflection.runtime.espi;

import com.e1c.g5rt.bytes.ByteString;

/** One metadata entity to import: its path (which becomes the item id) and content. */
public final class MetadataEntry implements MetadataItem {
    private final String path;
    private final ByteString content;

    public MetadataEntry(String path, ByteString content) {
        this.path = path;
        this.content = content;
    }

    public String getPath() {
        return path;
    }

    @Override
    public String getId() {
        return path;
    }

    @Override
    public ByteString getContent() {
        return content;
    }
}
