package com.e1c.g5rt.appengine.application.server.rapi.reflection;

/** Reads views from a legacy database file. */
public interface ViewDataReader extends AutoCloseable {
    ViewDataStream openStream(ViewDescriptor view);

    @Override
    void close();
}
