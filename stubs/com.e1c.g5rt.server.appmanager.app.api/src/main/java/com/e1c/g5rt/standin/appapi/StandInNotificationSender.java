package com.e1c.g5rt.standin.appapi;

import com.e1c.g5rt.app.manager.domain.application.subscriptions.Notification;
import com.e1c.g5rt.server.appmanager.app.api.application.NotificationSender;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Stand-in: the sender of event notifications to subscribers, which accepts absolute http(s) URLs as
 * endpoints and logs each notification instead of delivering it.
 */
@Component("StandIn.NotificationSender")
public class StandInNotificationSender implements NotificationSender {
    private static final Logger LOG = LoggerFactory.getLogger(StandInNotificationSender.class);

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
    }
}
