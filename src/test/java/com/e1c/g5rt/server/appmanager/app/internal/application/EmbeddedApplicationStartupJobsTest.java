package com.e1c.g5rt.server.appmanager.app.internal.application;

import static com.e1c.g5rt.server.appmanager.app.internal.application.EmbeddedApplicationJobsTest.arrange;
import static com.e1c.g5rt.server.appmanager.app.internal.application.EmbeddedApplicationJobsTest.stored;
import static com.e1c.g5rt.server.appmanager.app.internal.application.EmbeddedApplicationJobsTest.version;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.g5rt.app.manager.domain.application.ApplicationStateType;
import com.e1c.g5rt.server.appmanager.app.internal.IMessageList;
import com.e1c.g5rt.standin.lifecycle.ConsoleApplication;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The operations the start-up hands to the bundled console (ApplicationLifecycleHandler through
 * EmbeddedApplicationApi): the update for a stopped console and the restore from its safepoint for
 * one left in an error state, seen across restarts of the program on one directory.
 */
class EmbeddedApplicationStartupJobsTest {

    @Test
    void startUpUpdatesAStoppedConsoleThenRestoresOneLeftInError(@TempDir Path dir) {
        try (TestServer server = TestServer.start(dir)) {
            arrange(server, ApplicationStateType.STOPPED, "0.9.0");
        }
        try (TestServer server = TestServer.start(dir)) {
            assertEquals(ApplicationStateType.RUNNING, stored(server).getState());
            assertEquals("1.0.0", version(stored(server).getSettings()));
            assertTrue(server.bean(ApplicationFilesService.class).findSafepointPath(server.console()).isPresent());
            arrange(server, ApplicationStateType.CONVERSION_ERROR, "1.0.0");
        }
        try (TestServer server = TestServer.start(dir)) {
            assertEquals(ApplicationStateType.RUNNING, stored(server).getState());
            assertEquals("1.0.0", version(stored(server).getSettings()));
            assertTrue(server.bean(EmbeddedApplicationManager.class).initializationProcessRepository
                .find(server.console()).isEmpty());
        }
    }

    @Test
    void startUpFailsWhenTheRequiredConsoleCannotBeUpdated(@TempDir Path dir) {
        try (TestServer server = TestServer.start(dir)) {
            arrange(server, ApplicationStateType.STOPPED, "2.0.0");
        }
        var failure = assertThrows(IllegalStateException.class, () -> TestServer.start(dir));
        assertEquals(IMessageList.Messages.embeddedNotRun(ConsoleApplication.PUBLICATION_URI), failure.getMessage());
    }
}
