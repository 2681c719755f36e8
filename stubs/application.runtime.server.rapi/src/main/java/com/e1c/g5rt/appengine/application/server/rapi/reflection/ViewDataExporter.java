package com.e1c.g5rt.appengine.application.server.rapi.reflection;

import java.io.IOException;
import java.io.OutputStream;

/** Writes the rows of each view, then a catalog of the view files written and a summary. */
public interface ViewDataExporter {
    String getFileName(ViewDescriptor view);

    void writeView(ViewDescriptor view, ViewDataStream rows, OutputStream out) throws IOException;

    void writeCatalog(OutputStream out) throws IOException;

    void writeSummary(OutputStream out) throws IOException;
}
