package com.e1c.g5rt.server.service.esb.common;

import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;

import java.io.IOException;
import java.io.OutputStream;

/** Streams the whole integration bus state of an application, which {@link EsbService} reads back. */
public interface EsbDataExporter {
    void export(G5ApplicationId id, OutputStream out) throws IOException;
}
