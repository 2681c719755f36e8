package com.e1c.g5rt.appengine.application.server.rapi.reflection;

import java.io.InputStream;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.List;

/**
 * An application's view (table) data as string rows. Export: {@link #getViews()}, {@link #openView}, then the
 * exporter writes each view, a catalog and a summary. Import: {@link #readIndex} reads the catalog and summary back
 * (or {@link #openReader} a legacy database file) and {@link #saveView} stores the rows of each view.
 */
public interface ViewDataSession extends AutoCloseable {
    List<ViewDescriptor> getViews();

    ViewDataExporter getExporter();

    ViewDataStream openView(ViewDescriptor view);

    String getCatalogFileName();

    String getSummaryFileName();

    List<ViewDescriptor> listViews();

    ViewDataReader openReader(Path databaseFile);

    /** Stores the rows of a view, consuming them before returning. */
    void saveView(ViewDescriptor view, Iterator<String[]> rows);

    /** The name of the first index file (the catalog). */
    String getFirstFileName();

    /** The name of the second index file (the summary). */
    String getSecondFileName();

    ViewDataIndex readIndex(InputStream first, InputStream second);

    @Override
    void close();
}
