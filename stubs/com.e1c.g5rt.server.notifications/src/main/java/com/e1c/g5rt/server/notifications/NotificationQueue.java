package com.e1c.g5rt.server.notifications;

import java.util.List;

/**
 * A queue of events keyed by their source. Events pending under one key are merged; subscribers get them in batches,
 * asynchronously.
 *
 * @param <T> the event type
 */
public interface NotificationQueue<T> {

    /**
     * Registers a subscriber.
     *
     * @param subscriptionId the subscription's id; a second call with the same id replaces the handler
     * @param handler receives later batches
     * @return the events currently held, one per key
     */
    List<T> subscribe(String subscriptionId, NotificationHandler<T> handler);

    /** @param subscriptionId the subscription to drop */
    void unsubscribe(String subscriptionId);

    /**
     * Publishes an event; never blocks on delivery and never throws.
     *
     * @param key the event's source
     * @param event the event
     */
    void publish(Object key, T event);

    /**
     * Publishes a last event of a key and then forgets the key.
     *
     * @param key the event's source
     * @param event the event
     */
    void publishAndRemove(Object key, T event);
}
