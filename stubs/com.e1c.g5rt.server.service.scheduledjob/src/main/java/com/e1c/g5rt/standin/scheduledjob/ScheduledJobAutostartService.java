package com.e1c.g5rt.standin.scheduledjob;

import com.e1c.chassis.app.instance.api.IInstance;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.server.service.scheduledjob.ScheduledJobAutostart;
import com.e1c.g5rt.server.service.scheduledjob.ScheduledJobPaths;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Stand-in: the server's scheduled-job service, which runs no job. It records the autostart switch of an application
 * as the marker file {@code autostart} in the application's scheduled-job directory; the jobs count as started while
 * the marker exists.
 */
@Component("StandIn.ScheduledJobAutostartService")
public class ScheduledJobAutostartService implements ScheduledJobAutostart {
    private final IInstance instance;

    @Autowired
    public ScheduledJobAutostartService(IInstance instance) {
        this.instance = instance;
    }

    @Override
    public void enableAutostart(G5ApplicationId id) {
        try {
            Path marker = marker(id);
            Files.createDirectories(marker.getParent());
            if (!Files.exists(marker)) {
                Files.createFile(marker);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void disableAutostart(G5ApplicationId id) {
        try {
            Files.deleteIfExists(marker(id));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public boolean isStarted(G5ApplicationId id) {
        return Files.exists(marker(id));
    }

    private Path marker(G5ApplicationId id) {
        return ScheduledJobPaths.getApplicationDirectory(id, instance.getDataDirectory()).resolve("autostart");
    }
}
