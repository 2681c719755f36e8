package com.e1c.g5rt.server.appmanager.app.api.application;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.app.manager.domain.application.subscriptions.Notification;

/** Checks subscriber endpoints and delivers notifications of application events to them. */
public interface NotificationSender {
    ValidationResult validate(String endpoint);

    void send(Notification notification, String endpoint);

    /** The outcome of an endpoint check: valid, or the error that makes it invalid. */
    final class ValidationResult {
        @Nullable
        private final Exception error;

        /** @param error null for a valid endpoint */
        public ValidationResult(@Nullable Exception error) {
            this.error = error;
        }

        public boolean isValid() {
            return error == null;
        }

        @Nullable
        public Exception getError() {
            return error;
        }
    }
}
