package com.e1c.g5rt.appengine.application.server.rapi.reflection;

import java.io.InputStream;
import java.util.Iterator;

/** The catalog and summary of exported view data. */
public interface ViewDataIndex {
    /** The file holding the view's rows, or null when it has none. */
    String getFileName(ViewDescriptor view);

    Iterator<String[]> readView(ViewDescriptor view, InputStream in);
}
