package com.e1c.g5rt.server.appmanager.app.api.application;

import com.e1c.annotations.Nonnull;
import com.e1c.g5rt.app.manager.domain.application.Version;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.server.operations.Operation;
import com.e1c.g5rt.tempstorage.app.api.TempFileToken;

import java.util.List;

/** Maintains an application's event log: shrinking, trimming, settings and export. */
public interface IEventLogMaintenanceService {
    List<EventLogSettings> getShrinkSettings(G5ApplicationId appId);

    Operation<Void> setShrinkSettings(G5ApplicationId appId, Version version, List<EventLogSettings> shrinkSettings);

    /** @return the version of the stored shrink settings */
    Version getEventLogVersion(G5ApplicationId appId);

    @Nonnull
    Operation<Void> shrinkEventLog(G5ApplicationId appId, Version version);

    Operation<Void> trimEventLog(G5ApplicationId appId, int olderThenDays);

    @Nonnull
    Operation<TempFileToken> exportEventLog(G5ApplicationId appId, ApplicationRequest applicationRequest);

    /** Cancels the application's shrink and export operations. */
    void cancelEventLogOperations(G5ApplicationId appId);
}
