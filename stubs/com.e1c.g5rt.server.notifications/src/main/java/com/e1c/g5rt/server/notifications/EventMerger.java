package com.e1c.g5rt.server.notifications;

/**
 * Combines two successive events of one source.
 *
 * @param <T> the event type
 */
public interface EventMerger<T> {

    /**
     * @param prevEvent the earlier event
     * @param newEvent the later event
     * @return the combined event
     */
    T merge(T prevEvent, T newEvent);
}
