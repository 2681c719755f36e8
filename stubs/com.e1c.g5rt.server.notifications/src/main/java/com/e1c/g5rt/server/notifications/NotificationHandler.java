package com.e1c.g5rt.server.notifications;

import java.util.List;

/**
 * Receives batches of events from a {@link NotificationQueue}.
 *
 * @param <T> the event type
 */
public interface NotificationHandler<T> {

    /** @param events the delivered events, one per key */
    void onNotification(List<T> events);
}
