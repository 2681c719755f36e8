package com.e1c.g5rt.server.appmanager.app.api.application;

import com.e1c.annotations.Nullable;

import java.util.List;

import org.threeten.bp.Instant;

/** A request to export part of an application's event log. */
public interface ApplicationRequest {
    /** @return the first moment to export; null or {@link Instant#MIN} means from the first event */
    @Nullable
    Instant getFrom();

    /** @return the last moment to export; null or {@link Instant#MIN} means now */
    @Nullable
    Instant getTo();

    /** @return the event-log sources to export, in order */
    List<SourceRef> getEventLogSources();

    /** One event-log source: its kind and the value that selects it. */
    interface SourceRef {
        String getType();

        String getValue();
    }
}
