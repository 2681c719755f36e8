package com.e1c.g5rt.standin.appapi;

import com.e1c.g5rt.app.manager.domain.application.subscriptions.Notification;
import com.e1c.g5rt.server.appmanager.app.api.application.NotificationSender;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Stand-in: the sender of event notifications to subscribers, which accepts absolute http(s) URLs as
 * endpoints and, instead of posting each notification there, logs it and keeps it in an in-memory inbox
 * of its endpoint, which {@link #delivered(String)} gives back.
 */
@Component("StandIn.NotificationSender")
public class StandInNotificationSender implements NotificationSender {
    private static final Logger LOG = LoggerFactory.getLogger(StandInNotificationSender.class);

    private final Map<String, List<Notification>> inboxes = new ConcurrentHashMap<>();

    @Override
    public ValidationResult validate(String endpoint) {
        try {
            String scheme = URI.create(endpoint).getScheme();
            if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                return new ValidationResult(null);
            }
            return new ValidationResult(new IllegalArgumentException("Not an http(s) URL: " + endpoint));
        } catch (IllegalArgumentException | NullPointerException e) {
            return new ValidationResult(new IllegalArgumentException("Not a URL: " + endpoint, e));
        }
    }

    @Override
    public void send(Notification notification, String endpoint) {
        LOG.info("Notification for {}: {}", endpoint, notification);
        inboxes.computeIfAbsent(endpoint, e -> new CopyOnWriteArrayList<>()).add(notification);
    }

    /** @return the notifications sent to the endpoint so far, oldest first */
    public List<Notification> delivered(String endpoint) {
        return List.copyOf(inboxes.getOrDefault(endpoint, List.of()));
    }
}
