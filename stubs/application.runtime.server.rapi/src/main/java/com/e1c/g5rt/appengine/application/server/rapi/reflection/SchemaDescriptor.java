package com.e1c.g5rt.appengine.application.server.rapi.reflection;

import com.e1c.g5rt.appengine.core.variant.shared.application.ArchiveFormat;

/** The database schema an application database is initialized for. */
public final class SchemaDescriptor {
    private final ArchiveFormat format;

    public SchemaDescriptor(ArchiveFormat format) {
        this.format = format;
    }

    public ArchiveFormat getFormat() {
        return format;
    }
}
