package com.e1c.g5rt.server.appmanager.app.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.e1c.chassis.app.lifecycle.AppManagerServer;
import com.e1c.chassis.app.runtime.api.ShutdownRequest;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationReadApi;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartupTest {

    @Test
    void startsAndStops(@TempDir Path dir) {
        AppManagerServer server = AppManagerServer.start(dir);
        var read = server.getContext().getBean(ApplicationReadApi.class);
        System.out.println("EMBEDDED " + read.listEmbeddedSettings().stream().map(s -> s.getState() + " " + s.getSettings().publicationUri()).toList());
        server.stop(ShutdownRequest.ofReason("test"));
        server = AppManagerServer.start(dir);
        read = server.getContext().getBean(ApplicationReadApi.class);
        System.out.println("EMBEDDED2 " + read.listEmbeddedSettings().stream().map(s -> s.getState() + " " + s.getSettings().publicationUri()).toList());
        server.stop(ShutdownRequest.ofReason("test"));
    }
}
