package com.e1c.g5rt.server.service.scheduledjob;

import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;

import java.nio.file.Path;

/** Where the scheduled-job service keeps its files. */
public final class ScheduledJobPaths {
    private ScheduledJobPaths() {
    }

    /** @return {@code scheduled-jobs/<application id>} under the instance data directory */
    public static Path getApplicationDirectory(G5ApplicationId id, Path instanceDataDirectory) {
        return instanceDataDirectory.resolve("scheduled-jobs").resolve(id.serializeToString());
    }
}
