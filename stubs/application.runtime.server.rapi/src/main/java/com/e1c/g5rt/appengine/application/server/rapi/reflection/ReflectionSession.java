package com.e1c.g5rt.appengine.application.server.rapi.reflection;

import com.e1c.g5.runtime.core.appreflection.runtime.espi.MetadataEntry;
import com.e1c.g5.runtime.core.designtime.espi.SourceFile;

import java.util.List;

/** A write session filling an application database: sources and metadata, then {@link #restructure()}. */
public interface ReflectionSession {
    void setSessionConfig(SessionConfig config);

    void addSourceFiles(List<SourceFile> files);

    void addMetadata(List<MetadataEntry> entries);

    /** Makes the schema, and so the views, match the metadata added. */
    void restructure();
}
