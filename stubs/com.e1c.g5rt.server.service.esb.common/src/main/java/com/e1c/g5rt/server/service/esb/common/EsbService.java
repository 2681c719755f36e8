package com.e1c.g5rt.server.service.esb.common;

import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;

import java.io.IOException;
import java.io.InputStream;

/** Restores the integration bus state of an application that {@link EsbDataExporter} wrote. */
public interface EsbService {
    void importEsbData(G5ApplicationId id, InputStream in) throws IOException;
}
