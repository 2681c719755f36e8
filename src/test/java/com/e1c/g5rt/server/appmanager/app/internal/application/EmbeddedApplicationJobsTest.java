/*
 * Drives the bundled console's update and restore paths on one TestServer, which is started once
 * for the class in a temporary directory. Each test calls the EmbeddedApplicationManager bean
 * directly, then checks both the info the operation returns and what the read API has stored
 * afterwards. The server and its console are shared by every test, so each test first calls
 * arrange to write the state and installed project version it needs. Whether an operation took a
 * new safepoint is read through ApplicationFilesService, by comparing the safepoint path before
 * and after the call.
 */
package com.e1c.g5rt.server.appmanager.app.internal.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.g5rt.app.manager.domain.application.ApplicationState;
import com.e1c.g5rt.app.manager.domain.application.ApplicationStateType;
import com.e1c.g5rt.app.manager.domain.application.ApplicationsInstance;
import com.e1c.g5rt.app.manager.domain.application.CompoundVersion;
import com.e1c.g5rt.app.manager.domain.application.EmbeddedApplicationSettings;
import com.e1c.g5rt.app.manager.domain.application.Version;
import com.e1c.g5rt.app.manager.domain.application.read.ApplicationInfo;
import com.e1c.g5rt.app.manager.domain.application.read.StatefulApplicationSettings;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationNotFoundException;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationOperationException;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationReadApi;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationVersionException;
import com.e1c.g5rt.server.appmanager.app.api.application.SafepointException;
import com.e1c.g5rt.server.appmanager.app.internal.IMessageList;
import com.e1c.g5rt.utils.crypto.CryptoUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Optional;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Updating the bundled console from its bundled source and restoring it from its safepoint
 * (EmbeddedApplicationManager), on one running program. Each test sets the console's state and
 * installed project version itself.
 */
class EmbeddedApplicationJobsTest {

    /**
     * The project version the bundled console ships with. Arranging an older installed value such
     * as 0.9.0 makes the update install it, and a newer one such as 2.0.0 makes the update refuse.
     */
    private static final String BUNDLED = "1.0.0";

    @TempDir
    static Path dir;

    /**
     * Shared by all tests; it stays null if start throws, which is why stop checks it.
     */
    private static TestServer server;

    @BeforeAll
    static void start() {
        server = TestServer.start(dir);
    }

    @AfterAll
    static void stop() {
        // Without this check, a failed start would end in a NullPointerException here that hides
        // the original error.
        if (server != null) {
            server.close();
        }
    }

    @Test
    void updateInstallsTheBundledProjectOverAnOlderVersionAndStartsTheConsole() {
        // 0.9.0 is older than BUNDLED, so the update has a project to install.
        ApplicationInfo before = arrange(server, ApplicationStateType.STOPPED, "0.9.0");
        Optional<String> safepointBefore = safepoint();

        // block() waits for the long operation to finish, so the assertions below see the
        // completed update.
        ApplicationInfo result = manager().updateApplication(before).getResult().block();

        assertEquals(ApplicationStateType.RUNNING, result.getApplicationState().getState());
        assertEquals(BUNDLED, version(result.getApplicationSettings()));
        // Installing rewrites the settings, so their instance version must move on from the
        // arranged one.
        assertNotEquals(before.getApplicationSettings().compoundVersion().instanceVersion(),
            result.getApplicationSettings().compoundVersion().instanceVersion());
        assertEquals(ApplicationStateType.RUNNING, stored(server).getState());
        assertEquals(BUNDLED, version(stored(server).getSettings()));
        // A different safepoint path shows that a safepoint was taken before installing.
        assertNotEquals(safepointBefore, safepoint(), "the update takes a new safepoint first");
    }

    @Test
    void updateOfAnUpToDateConsoleOnlyStartsItAndReturnsTheGivenInfo() {
        ApplicationInfo before = arrange(server, ApplicationStateType.STOPPED, BUNDLED);
        Optional<String> safepointBefore = safepoint();

        // The very same object comes back: with nothing to install, no new info is built.
        assertSame(before, manager().updateApplication(before).getResult().block());

        assertEquals(ApplicationStateType.RUNNING, stored(server).getState());
        assertEquals(before.getApplicationSettings().compoundVersion().instanceVersion(),
            stored(server).getSettings().compoundVersion().instanceVersion());
        // Only starting the console must not create a safepoint.
        assertEquals(safepointBefore, safepoint());
    }

    @Test
    void updateRefusesANewerInstalledVersionAndAStateThatIsNoStartUpState() {
        ApplicationInfo newer = arrange(server, ApplicationStateType.STOPPED, "2.0.0");
        // 2.0.0 installed over a bundled 1.0.0 is refused, with the compatibility message built
        // from the console's display name.
        var refused = assertThrows(IllegalArgumentException.class,
            () -> manager().updateApplication(newer).getResult().block());
        assertEquals(IMessageList.Messages.consoleManagementNotRunAsServerVersionNotCompatibleWithVersionApp(
            newer.getApplicationSettings().displayName()), refused.getMessage());
        assertEquals(ApplicationStateType.STOPPED, stored(server).getState());
        assertEquals("2.0.0", version(stored(server).getSettings()));

        // A state other than STOPPED is read again and must be one a start-up can start.
        ApplicationInfo failed = arrange(server, ApplicationStateType.UPDATE_ERROR, "0.9.0");
        // Both the state and the version stay as arranged, so the refusal comes before any install
        // step.
        assertThrows(IllegalArgumentException.class, () -> manager().updateApplication(failed).getResult().block());
        assertEquals(ApplicationStateType.UPDATE_ERROR, stored(server).getState());
        assertEquals("0.9.0", version(stored(server).getSettings()));
    }

    @Test
    void restoreBringsBackTheSafepointAndStartsTheConsole() {
        arrange(server, ApplicationStateType.STOPPED, BUNDLED);
        // The safepoint is taken while the display name is still the original, so a restore must
        // bring that name back over the rename below.
        String safepoint = createSafepoint();
        var settings = (EmbeddedApplicationSettings) manager().getSettings(server.console());
        manager().writeExternalSettings(EmbeddedApplicationSettings.builder(settings).setDisplayName("Renamed").build());

        // Passing the currently stored compound version lets the version check pass, so only the
        // restore itself is tested.
        manager().restoreFromSafepoint(server.console(), stored(server).getSettings().compoundVersion())
            .getResult().block();

        StatefulApplicationSettings restored = stored(server);
        assertEquals(ApplicationStateType.RUNNING, restored.getState());
        assertEquals(settings.displayName(), restored.getSettings().displayName());
        assertEquals(BUNDLED, version(restored.getSettings()));
        // The restore leaves no initialization process recorded for the console.
        assertTrue(manager().initializationProcessRepository.find(server.console()).isEmpty());
        assertEquals(Optional.of(safepoint), safepoint(), "the safepoint itself stays");
    }

    @Test
    void restoreChecksTheStateBeforeTheVersion() {
        arrange(server, ApplicationStateType.RUNNING, BUNDLED);
        String safepoint = createSafepoint();
        // Built from fresh Version objects, this compound version does not match the stored one,
        // so it trips the version check.
        CompoundVersion wrong = CompoundVersion.create(new Version("ApplicationSettings", server.console()),
            new Version("ApplicationSettings", server.console()));

        // In RUNNING the state check rejects the call with ApplicationOperationException, even
        // though the version is also wrong.
        assertThrows(ApplicationOperationException.class,
            () -> manager().restoreFromSafepoint(server.console(), wrong).getResult().block());
        assertEquals(ApplicationStateType.RUNNING, stored(server).getState());

        arrange(server, ApplicationStateType.STOPPED, BUNDLED);
        // Once the console is STOPPED, the same wrong version is what fails, now with
        // ApplicationVersionException.
        assertThrows(ApplicationVersionException.class,
            () -> manager().restoreFromSafepoint(server.console(), wrong).getResult().block());
        assertEquals(ApplicationStateType.STOPPED, stored(server).getState());
        assertEquals(Optional.of(safepoint), safepoint());
    }

    @Test
    void restoreNeedsAKnownApplicationAndASafepoint() throws IOException {
        // Random bytes give an id that no application has.
        G5ApplicationId unknown = new G5ApplicationId(CryptoUtils.generateSecureRandomBytes());
        assertThrows(ApplicationNotFoundException.class,
            () -> manager().restoreFromSafepoint(unknown, stored(server).getSettings().compoundVersion())
                .getResult().block());

        arrange(server, ApplicationStateType.STOPPED, BUNDLED);
        // Removes the console's backups directory so that no safepoint exists.
        Path backups = new ApplicationsInstance(manager().instance.getDataDirectory())
            .getApplicationBackupsDir(server.console());
        if (Files.exists(backups)) {
            try (Stream<Path> files = Files.walk(backups)) {
                // Reverse order puts each child path before its parent, so Files.delete never
                // meets a non-empty directory.
                for (Path file : files.sorted(Comparator.reverseOrder()).toList()) {
                    Files.delete(file);
                }
            }
        }
        // Without a safepoint the restore fails with SafepointException and leaves the console
        // STOPPED.
        assertThrows(SafepointException.class,
            () -> manager().restoreFromSafepoint(server.console(), stored(server).getSettings().compoundVersion())
                .getResult().block());
        assertEquals(ApplicationStateType.STOPPED, stored(server).getState());
    }

    /** Writes the console's state and installed project version, and returns its info. */
    static ApplicationInfo arrange(TestServer server, ApplicationStateType state, String installedVersion) {
        G5ApplicationId id = server.console();
        EmbeddedApplicationManager manager = server.bean(EmbeddedApplicationManager.class);
        manager.externalStateRepository.write(new ApplicationState(id, state), new Version("ApplicationSettings", id));
        var settings = (EmbeddedApplicationSettings) manager.getSettings(id);
        manager.writeExternalSettings(
            EmbeddedApplicationSettings.builder(settings).setEmbeddedProjectVersion(installedVersion).build());
        return server.bean(ApplicationInfoReadService.class).getApplicationInfo(id);
    }

    /** The console's stored state and settings. */
    static StatefulApplicationSettings stored(TestServer server) {
        return server.bean(ApplicationReadApi.class).findStatefulSettings(server.console()).orElseThrow();
    }

    /**
     * Casts to EmbeddedApplicationSettings, so any other settings type fails with
     * ClassCastException.
     */
    static String version(Object settings) {
        return ((EmbeddedApplicationSettings) settings).embeddedProjectVersion();
    }

    private static EmbeddedApplicationManager manager() {
        return server.bean(EmbeddedApplicationManager.class);
    }

    /**
     * Empty when the console has no safepoint; tests compare two calls to see whether a new one
     * was taken.
     */
    private static Optional<String> safepoint() {
        return server.bean(ApplicationFilesService.class).findSafepointPath(server.console());
    }

    /**
     * Reads the settings first, then creates the safepoint inside runOperation so that
     * createSafepoint gets an operation context. Blocks until the operation finishes and returns
     * the safepoint's id.
     */
    private static String createSafepoint() {
        var settings = manager().getSettings(server.console());
        return manager().runOperation(server.console(),
            context -> server.bean(ApplicationFilesService.class).createSafepoint(settings, context).getId(),
            "test safepoint").getResult().block();
    }
}
