package com.e1c.g5rt.appengine.application.server.rapi.reflection;

import com.e1c.g5rt.appengine.core.variant.shared.application.ArchiveFormat;

/** Describes the data format of an application archive and the project last installed. */
public final class ArchiveDescriptor {
    private final ArchiveFormat format;
    private final LastProjectInfo lastProjectInfo;

    public ArchiveDescriptor(ArchiveFormat format, LastProjectInfo lastProjectInfo) {
        this.format = format;
        this.lastProjectInfo = lastProjectInfo;
    }

    public ArchiveFormat getFormat() {
        return format;
    }

    public LastProjectInfo getLastProjectInfo() {
        return lastProjectInfo;
    }

    public SchemaDescriptor getSchemaDescriptor() {
        return new SchemaDescriptor(format);
    }

    public SessionConfig getSessionConfig() {
        return new SessionConfig(lastProjectInfo);
    }
}
