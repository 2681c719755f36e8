package com.e1c.g5rt.appengine.application.server.rapi.reflection;

import com.e1c.g5.runtime.core.appreflection.runtime.espi.MetadataReader;
import com.e1c.g5.runtime.core.prjsource.common.espi.ProjectSourceReader;

/** Reflection over one application's database: metadata, project sources, view data and binary objects. */
public interface ReflectionDatabase {
    ArchiveDescriptor getArchiveDescriptor();

    ViewDataSession openViewData();

    MetadataReader openMetadata();

    ProjectSourceReader openProjectSources();

    BinaryDataSession openBinaryData();

    /** A write session, used to fill the database from an archive. */
    ReflectionSession openSession();
}
