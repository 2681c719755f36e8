/*
 * Checks that beans added to the Spring context decide whether the program's start fails or goes
 * on. Each test sets the active-profiles system property to pick which nested @Component beans
 * join, starts a TestServer on a fresh temporary directory, and clearProfiles removes the property
 * afterwards. A provider that defines only one of stop and stopFast must make the start throw
 * IllegalArgumentException naming its class. An optional embedded application that cannot be
 * created is left out while its callback still hears of its id and the start, and a required one
 * makes the start throw IllegalStateException naming its publication URI.
 */
package com.e1c.g5rt.server.appmanager.app.internal.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.g5rt.app.manager.domain.database.DatabaseType;
import com.e1c.g5rt.app.manager.lifecycle.spi.IAppLifecycleActionProvider;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationReadApi;
import com.e1c.g5rt.server.appmanager.app.embedded.spi.EmbeddedApplication;
import com.e1c.g5rt.server.appmanager.app.embedded.spi.EmbeddedApplicationFactory;
import com.e1c.g5rt.server.appmanager.app.embedded.spi.EmbeddedApplicationListener;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * Start-ups that the contributed beans make fail or go on: the lifecycle providers' stop actions and the
 * embedded applications that cannot be created. Each bean below joins the context only under its profile.
 */
class ServerStartupChecksTest {

    /**
     * System property Spring reads for the active profiles.
     */
    private static final String PROFILES = "spring.profiles.active";

    /** What the lifecycle callback of the optional embedded application was told. */
    static final List<String> callbacks = new CopyOnWriteArrayList<>();

    @AfterEach
    void clearProfiles() {
        // Cleared after each test so a profile does not carry into other tests in the same JVM.
        System.clearProperty(PROFILES);
    }

    @Test
    void providersWithOnlyOneOfStopAndStopFastFailTheStart(@TempDir Path dir) {
        // Both providers run in the same directory; the message must begin with the binary class
        // name and a space, for example ending "ServerStartupChecksTest$StopOnly ".
        for (Class<?> provider : List.of(StopOnly.class, StopFastOnly.class)) {
            System.setProperty(PROFILES, provider.getSimpleName());
            // close runs only if the start unexpectedly succeeds.
            var failure = assertThrows(IllegalArgumentException.class, () -> TestServer.start(dir).close());
            assertTrue(failure.getMessage().startsWith(provider.getName() + " "), failure::getMessage);
        }
    }

    @Test
    void anOptionalEmbeddedApplicationThatCannotBeCreatedLetsTheStartGoOn(@TempDir Path dir) {
        System.setProperty(PROFILES, "optional");
        // The list is static, so entries from an earlier run are removed first.
        callbacks.clear();
        try (TestServer server = TestServer.start(dir)) {
            var uris = server.bean(ApplicationReadApi.class).listEmbeddedSettings().stream()
                .map(s -> s.getSettings().publicationUri()).toList();
            // Only the console is listed; the broken optional application is absent.
            assertEquals(List.of("console"), uris);
            // Exactly two calls in order: the id assignment, then the start.
            assertEquals(2, callbacks.size(), callbacks::toString);
            assertTrue(callbacks.get(0).startsWith("id "), callbacks::toString);
            assertEquals("started", callbacks.get(1));
        }
    }

    @Test
    void aRequiredEmbeddedApplicationThatCannotBeCreatedStopsTheStart(@TempDir Path dir) {
        System.setProperty(PROFILES, "required");
        var failure = assertThrows(IllegalStateException.class, () -> TestServer.start(dir).close());
        // The message carries the publication URI in double quotes.
        assertTrue(failure.getMessage().contains("\"broken-required\""), failure::getMessage);
    }

    /** A provider with a stop action and no fast one. */
    @Component
    @Profile("StopOnly")
    static class StopOnly implements IAppLifecycleActionProvider {
        @Override
        public IStopAction stop() {
            // Only stop is overridden; stopFast keeps the interface's own behaviour.
            return new IStopAction() { };
        }
    }

    /** A provider with a fast stop action and no normal one. */
    @Component
    @Profile("StopFastOnly")
    static class StopFastOnly implements IAppLifecycleActionProvider {
        @Override
        public IStopFastAction stopFast() {
            return new IStopFastAction() { };
        }
    }

    /** An embedded application whose bundled source is missing. */
    abstract static class Broken implements EmbeddedApplication, EmbeddedApplicationFactory {
        @Override
        public EmbeddedApplicationFactory getFactory() {
            return this;
        }

        @Override
        public boolean isActive() {
            return true;
        }

        @Override
        public boolean isEnabled() {
            return true;
        }

        @Override
        public EmbeddedApplicationListener getLifecycleCallback() {
            // No callback by default; the optional subclass supplies one.
            return null;
        }

        @Override
        public String getName() {
            // The name is the publication URI its subclass returns.
            return getPublicationUri();
        }

        @Override
        public String getProject() {
            return "Broken";
        }

        @Override
        public String getProjectVersion() {
            return "1.0.0";
        }

        @Override
        public DatabaseType getDatabaseType() {
            return DatabaseType.SQLITE;
        }

        @Override
        public String getSourcePath() {
            return "classpath:standin/missing/";
        }

        @Override
        public UserLists createUserLists(G5ApplicationId appId, List<UUID> userListIds, UUID defaultUserListId) {
            // No user lists and no default one.
            return new UserLists(List.of(), null, List.of());
        }
    }

    @Component
    @Profile("optional")
    static class BrokenOptional extends Broken {
        @Override
        public String getPublicationUri() {
            return "broken-optional";
        }

        @Override
        public boolean isRequired() {
            // Not required, so failing to create it lets the start go on.
            return false;
        }

        @Override
        public EmbeddedApplicationListener getLifecycleCallback() {
            // Each call appends to the static callbacks list for the test to read.
            return new EmbeddedApplicationListener() {
                @Override
                public void onApplicationIdAssigned(G5ApplicationId id) {
                    callbacks.add("id " + id);
                }

                @Override
                public void onStarted() {
                    callbacks.add("started");
                }
            };
        }
    }

    @Component
    @Profile("required")
    static class BrokenRequired extends Broken {
        @Override
        public String getPublicationUri() {
            return "broken-required";
        }

        @Override
        public boolean isRequired() {
            // Required, so failing to create it stops the start.
            return true;
        }
    }
}
