package com.e1c.g5rt.app.manager.domain.application.subscriptions;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.ToString;

/**
 * The events sent to one subscription.
 */
@Getter
@ToString
public final class Notification {
    private final String subscriptionId;
    private final List<IEvent> events;

    private Notification(String subscriptionId, List<IEvent> events) {
        this.subscriptionId = subscriptionId;
        this.events = List.copyOf(events);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builds a {@link Notification}.
     */
    public static final class Builder {
        private String subscriptionId;
        private final List<IEvent> events = new ArrayList<>();

        private Builder() {
        }

        public Builder setSubscriptionId(String subscriptionId) {
            this.subscriptionId = subscriptionId;
            return this;
        }

        public Builder addAllEvents(Iterable<? extends IEvent> events) {
            events.forEach(this.events::add);
            return this;
        }

        public Notification build() {
            return new Notification(subscriptionId, events);
        }
    }
}
