package com.e1c.g5rt.server.appmanager.app.api.application.pult;

import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.server.operations.Operation;

import org.threeten.bp.Instant;

/** Statistics of the applications and the server for the control panel. */
public interface PultStatisticsService {
    PultStatisticsSnapshot getPultStatistics(G5ApplicationId applicationId);

    Operation<PultStatisticsReport> collectBusinessStatistics(G5ApplicationId applicationId, Instant start,
            Instant end);

    PultSystemInfo getSystemInfo();
}
