package com.e1c.g5rt.server.appmanager.app.api.application;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;

import java.util.List;

import org.threeten.bp.Instant;

/** Searches an application's event log. */
public interface EventLogApi {
    List<ApplicationEvent> findEvents(G5ApplicationId applicationId, Integer seekCount, @Nullable String startFromId,
            @Nullable Boolean includeStartId, Instant startDateTime, Instant endDateTime, List<String> importance,
            List<String> eventTypes, @Nullable String searchPattern);
}
