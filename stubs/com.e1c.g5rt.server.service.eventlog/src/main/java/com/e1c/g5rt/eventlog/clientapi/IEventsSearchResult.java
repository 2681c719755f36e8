package com.e1c.g5rt.eventlog.clientapi;

/** The events found by a search, in the order asked for. */
public interface IEventsSearchResult extends AutoCloseable {
    /** @return whether another event follows */
    boolean hasNext();

    /** @return the next event */
    IEvent next();

    @Override
    void close();
}
