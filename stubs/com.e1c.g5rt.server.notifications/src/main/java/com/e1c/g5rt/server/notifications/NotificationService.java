package com.e1c.g5rt.server.notifications;

/** Creates notification queues. */
public interface NotificationService {

    /**
     * @param merger combines two pending events of one key
     * @return a new queue
     */
    <T> NotificationQueue<T> createQueue(NotificationMerger<T> merger);
}
