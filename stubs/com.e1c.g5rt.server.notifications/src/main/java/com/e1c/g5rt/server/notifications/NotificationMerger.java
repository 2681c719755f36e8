package com.e1c.g5rt.server.notifications;

/**
 * Combines two events of one key held by a {@link NotificationQueue}.
 *
 * @param <T> the event type
 */
public interface NotificationMerger<T> {

    /**
     * @param first the pending event
     * @param last the new event
     * @return the combined event
     */
    T merge(T first, T last);
}
