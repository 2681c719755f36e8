package com.e1c.g5rt.appengine.application.server.rapi.reflection;

import java.util.Iterator;

/** The rows of one view. */
public interface ViewDataStream extends Iterator<String[]>, AutoCloseable {
    @Override
    void close();
}
