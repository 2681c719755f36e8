package com.e1c.g5rt.server.appmanager.app.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.e1c.g5rt.app.manager.domain.application.ApplicationStateType;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationReadApi;
import com.e1c.g5rt.server.appmanager.app.internal.application.TestServer;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartupTest {

    @Test
    void createsTheConsoleThenStartsItOnTheNextStart(@TempDir Path dir) {
        var ids = new Object[1];
        try (TestServer server = TestServer.start(dir)) {
            ids[0] = server.console();
            System.out.println("ANS " + server.createAns("ans1", "http://v8/url").getApplicationState().getState());
            System.out.println("DEF " + server.createDefault("def1").getApplicationState().getState());
            assertEquals(ApplicationStateType.STOPPED, server.bean(ApplicationReadApi.class).findStatefulSettings(server.console()).orElseThrow().getState());
        }
        try (TestServer server = TestServer.start(dir)) {
            assertEquals(ids[0], server.console());
            assertEquals(ApplicationStateType.RUNNING, server.bean(ApplicationReadApi.class).findStatefulSettings(server.console()).orElseThrow().getState());
            System.out.println("ALL " + server.bean(ApplicationReadApi.class).listAnsAndDefaultSettings().stream().map(s -> s.getSettings().publicationUri() + s.getState()).toList());
        }
    }
}
