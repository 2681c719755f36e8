package com.e1c.g5rt.appengine.application.server.rapi;

import com.e1c.g5.runtime.core.context.rapi.ApplicationId;
import com.e1c.g5.runtime.core.context.rapi.ClientContext;
import com.e1c.g5rt.appengine.application.server.rapi.reflection.SchemaDescriptor;

import java.io.IOException;

/** Prepares an empty application database for a schema before its reflection database is opened. */
public interface DatabaseInitializer {
    void initialize(String publicationUri, SchemaDescriptor schema, ApplicationId id, ClientContext ctx)
            throws IOException;
}
