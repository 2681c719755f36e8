/*
 * Merges two state-changed notifications for the same application into one. The newer event's type
 * and non-null fields win, and the previous event fills any null fields.
 */
package com.e1c.g5rt.server.appmanager.app.internal.application;

import com.e1c.annotations.Nonnull;
import com.e1c.g5rt.app.manager.domain.application.subscriptions.ApplicationStateChangedEvent;
import com.e1c.g5rt.app.manager.domain.application.subscriptions.EventType;
import com.e1c.g5rt.server.notifications.EventMerger;

class StateChangedEventMerger implements EventMerger<ApplicationStateChangedEvent> {

    @Override
    public ApplicationStateChangedEvent merge(ApplicationStateChangedEvent prevEvent,
            ApplicationStateChangedEvent newEvent) {
        // Events for different applications cannot be merged and cause IllegalArgumentException.
        if (!prevEvent.getApplicationId().equals(newEvent.getApplicationId())) {
            throw new IllegalArgumentException("Different applicationIds");
        }
        if (prevEvent.getEventType() != newEvent.getEventType()) {
            // When the type changes to APP_DELETE, the result keeps only the id, the type and the
            // publication URI, and drops the application, data and project states. Any other type
            // change is a normal field merge.
            if (newEvent.getEventType() == EventType.APP_DELETE) {
                return ApplicationStateChangedEvent.builder()
                        .setApplicationId(newEvent.getApplicationId())
                        .setEventType(newEvent.getEventType())
                        .setPublicationUri(
                                newEvent.getPublicationUri() != null ? newEvent.getPublicationUri() : prevEvent
                                        .getPublicationUri())
                        .build();
            } else {
                return mergeFields(prevEvent, newEvent);
            }
        }

        // Identical events collapse to the previous instance itself, not a new copy.
        if (prevEvent.equals(newEvent)) {
            //all events equals - return only one
            return prevEvent;
        }

        return mergeFields(prevEvent, newEvent);
    }

    @Nonnull
    private static ApplicationStateChangedEvent mergeFields(ApplicationStateChangedEvent prevEvent,
            ApplicationStateChangedEvent newEvent) {
        return ApplicationStateChangedEvent.builder()
                .setApplicationId(newEvent.getApplicationId())
                .setEventType(newEvent.getEventType())
                .setPublicationUri(
                        newEvent.getPublicationUri() != null ? newEvent.getPublicationUri() : prevEvent
                                .getPublicationUri())
                .setApplicationState(
                        newEvent.getApplicationState() != null ? newEvent.getApplicationState() : prevEvent
                                .getApplicationState())
                .setDataState(newEvent.getDataState() != null ? newEvent.getDataState() : prevEvent.getDataState())
                .setProjectState(
                        newEvent.getProjectState() != null ? newEvent.getProjectState() : prevEvent.getProjectState())
                .build();
    }
}
