package com.e1c.g5rt.standin.notifications;

import com.e1c.g5rt.server.notifications.NotificationHandler;
import com.e1c.g5rt.server.notifications.NotificationMerger;
import com.e1c.g5rt.server.notifications.NotificationQueue;
import com.e1c.g5rt.server.notifications.NotificationService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Stand-in: the server's notification service, keeping the latest merged event per key and delivering merged batches
 * to subscribers on one daemon thread.
 */
@Component("StandIn.MergingNotificationService")
public class MergingNotificationService implements NotificationService {

    private static final Logger LOG = LoggerFactory.getLogger(MergingNotificationService.class);

    private final ExecutorService delivery = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "Notifications-delivery");
        thread.setDaemon(true);
        return thread;
    });

    @Override
    public <T> NotificationQueue<T> createQueue(NotificationMerger<T> merger) {
        return new Queue<>(merger);
    }

    /** A queue whose state is guarded by its own monitor; handlers run outside it. */
    private final class Queue<T> implements NotificationQueue<T> {
        private final NotificationMerger<T> merger;
        private final Map<Object, T> current = new LinkedHashMap<>();
        private final Map<String, NotificationHandler<T>> handlers = new LinkedHashMap<>();
        private final Map<String, Map<Object, T>> pending = new LinkedHashMap<>();

        Queue(NotificationMerger<T> merger) {
            this.merger = merger;
        }

        @Override
        public synchronized List<T> subscribe(String subscriptionId, NotificationHandler<T> handler) {
            handlers.put(subscriptionId, handler);
            pending.put(subscriptionId, new LinkedHashMap<>());
            return new ArrayList<>(current.values());
        }

        @Override
        public synchronized void unsubscribe(String subscriptionId) {
            handlers.remove(subscriptionId);
            pending.remove(subscriptionId);
        }

        @Override
        public void publish(Object key, T event) {
            enqueue(key, event, false);
        }

        @Override
        public void publishAndRemove(Object key, T event) {
            enqueue(key, event, true);
        }

        private void enqueue(Object key, T event, boolean remove) {
            synchronized (this) {
                if (remove) {
                    current.remove(key);
                } else {
                    current.merge(key, event, this::mergeSafely);
                }
                pending.values().forEach(events -> events.merge(key, event, this::mergeSafely));
            }
            delivery.execute(this::deliver);
        }

        private T mergeSafely(T first, T last) {
            try {
                return merger.merge(first, last);
            } catch (RuntimeException e) {
                LOG.warn("Cannot merge events, the later one is kept", e);
                return last;
            }
        }

        private void deliver() {
            List<Map.Entry<NotificationHandler<T>, List<T>>> batches = new ArrayList<>();
            synchronized (this) {
                pending.forEach((id, events) -> {
                    if (!events.isEmpty()) {
                        batches.add(Map.entry(handlers.get(id), new ArrayList<>(events.values())));
                        events.clear();
                    }
                });
            }
            for (Map.Entry<NotificationHandler<T>, List<T>> batch : batches) {
                try {
                    batch.getKey().onNotification(batch.getValue());
                } catch (RuntimeException e) {
                    LOG.warn("A notification handler failed", e);
                }
            }
        }
    }
}
