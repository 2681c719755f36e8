/*
 * Starts a fresh TestServer several times on the same temporary directory, so that what one run
 * arranges is what the next start-up finds and acts on. Each try-with-resources block closes its
 * server before the next one starts on the same directory. The arrange, stored and version helpers
 * come from EmbeddedApplicationJobsTest. Setting the "next" profile through a system property
 * before starting registers NextConsole as a second bundled console.
 */
package com.e1c.g5rt.server.appmanager.app.internal.application;

import static com.e1c.g5rt.server.appmanager.app.internal.application.EmbeddedApplicationJobsTest.arrange;
import static com.e1c.g5rt.server.appmanager.app.internal.application.EmbeddedApplicationJobsTest.stored;
import static com.e1c.g5rt.server.appmanager.app.internal.application.EmbeddedApplicationJobsTest.version;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.g5rt.app.manager.domain.application.ApplicationStateType;
import com.e1c.g5rt.app.manager.domain.application.EmbeddedApplicationSettings;
import com.e1c.g5rt.app.manager.domain.application.read.StatefulApplicationSettings;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationReadApi;
import com.e1c.g5rt.server.appmanager.app.internal.IMessageList;
import com.e1c.g5rt.standin.lifecycle.ConsoleApplication;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * The operations the start-up hands to the bundled console (ApplicationLifecycleHandler through
 * EmbeddedApplicationApi): the update for a stopped console and the restore from its safepoint for
 * one left in an error state, seen across restarts of the program on one directory. A second
 * bundled console joins the context only under its profile.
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
            // After the restore, no initialization process is left recorded for the console.
            assertTrue(server.bean(EmbeddedApplicationManager.class).initializationProcessRepository
                .find(server.console()).isEmpty());
        }
    }

    @Test
    void startUpUpdatesAnInstalledVersionWhoseComponentHasFewerDigits(@TempDir Path dir) {
        // The property is read when the context starts, and cleared in finally so that later
        // servers in the same JVM do not pick up NextConsole.
        System.setProperty("spring.profiles.active", "next");
        try {
            try (TestServer server = TestServer.start(dir)) {
                var manager = server.bean(EmbeddedApplicationManager.class);
                // Compared as text, "1.9.0" sorts after "1.10.0" because '9' > '1'. The expected
                // update to 1.10.0 therefore needs the 9 and the 10 compared as numbers.
                manager.writeExternalSettings(EmbeddedApplicationSettings.builder(next(server))
                    .setEmbeddedProjectVersion("1.9.0").build());
            }
            try (TestServer server = TestServer.start(dir)) {
                assertEquals("1.10.0", next(server).embeddedProjectVersion());
            }
        } finally {
            System.clearProperty("spring.profiles.active");
        }
    }

    @Test
    void startUpFailsWhenTheRequiredConsoleCannotBeUpdated(@TempDir Path dir) {
        try (TestServer server = TestServer.start(dir)) {
            // An installed 2.0.0 is newer than the bundled 1.0.0, so the next start-up cannot
            // update this required console.
            arrange(server, ApplicationStateType.STOPPED, "2.0.0");
        }
        // The start itself throws, with the message naming ConsoleApplication.PUBLICATION_URI.
        var failure = assertThrows(IllegalStateException.class, () -> TestServer.start(dir));
        assertEquals(IMessageList.Messages.embeddedNotRun(ConsoleApplication.PUBLICATION_URI), failure.getMessage());
    }

    private static EmbeddedApplicationSettings next(TestServer server) {
        // Picks the second console out of all embedded settings by its publication URI; it throws
        // when the profile is off and the console is absent.
        return (EmbeddedApplicationSettings) server.bean(ApplicationReadApi.class).listEmbeddedSettings().stream()
            .map(StatefulApplicationSettings::getSettings).filter(s -> s.publicationUri().equals("next"))
            .findAny().orElseThrow();
    }

    /** A second bundled console with a project of its own, whose version has a two-digit component. */
    @Component("Test.NextConsole")
    @Profile("next")
    static class NextConsole extends ConsoleApplication {
        @Override
        public String getPublicationUri() {
            // Gives this console its own publication URI, which next uses to tell it apart from
            // the main console.
            return "next";
        }

        @Override
        public String getProjectVersion() {
            // The bundled version with a two-digit middle component, against which the installed
            // 1.9.0 is compared.
            return "1.10.0";
        }

        @Override
        public String getSourcePath() {
            return "classpath:standin/next/";
        }
    }
}
