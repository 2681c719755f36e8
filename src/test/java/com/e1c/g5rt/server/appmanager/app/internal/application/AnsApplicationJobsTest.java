/*
 * Tests the analytics write and read APIs against one TestServer, which is started in a temporary
 * directory and shared by every test. Each test creates its own analytics application under a
 * distinct URI, so no test sees another's application state. Operations run through done(), which
 * blocks on their results. setState and setDataState write the external state repository and the
 * data-state cache directly. They put an application into the states whose refusal or acceptance a
 * test checks. version() re-reads the current compound version on each call instead of caching it.
 */
package com.e1c.g5rt.server.appmanager.app.internal.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.chassis.app.instance.api.IInstance;
import com.e1c.g5rt.app.manager.domain.application.AnsApplicationSettings;
import com.e1c.g5rt.app.manager.domain.application.ApplicationDataState;
import com.e1c.g5rt.app.manager.domain.application.ApplicationState;
import com.e1c.g5rt.app.manager.domain.application.ApplicationStateType;
import com.e1c.g5rt.app.manager.domain.application.CompoundVersion;
import com.e1c.g5rt.app.manager.domain.application.Version;
import com.e1c.g5rt.app.manager.domain.application.read.ApplicationInfo;
import com.e1c.g5rt.app.manager.domain.application.read.StatefulApplicationSettings;
import com.e1c.g5rt.app.manager.domain.client.RegisteredClientApplication;
import com.e1c.g5rt.appengine.application.server.rapi.UserAccessInfo;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.server.appmanager.app.api.application.AnsApplicationReadApi;
import com.e1c.g5rt.server.appmanager.app.api.application.AnsApplicationWriteApi;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationNotFoundException;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationOperationException;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationReadApi;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationVersionException;
import com.e1c.g5rt.server.appmanager.app.api.application.IApplicationFilesService;
import com.e1c.g5rt.server.appmanager.app.api.application.NotUpToDateException;
import com.e1c.g5rt.server.appmanager.app.api.userlist.IApplicationUserListService;
import com.e1c.g5rt.server.appmanager.app.internal.application.appengine.support.AnsSettingsService;
import com.e1c.g5rt.server.appmanager.app.internal.application.appengine.support.ApplicationDataAndProjectStateCache;
import com.e1c.g5rt.server.appmanager.repo.external.api.IApplicationExternalStateRepository;
import com.e1c.g5rt.server.appmanager.repo.instance.application.IApplicationInstanceSettingsRepository;
import com.e1c.g5rt.server.operations.Operation;
import com.e1c.g5rt.usermanager.api.IUserManagerFacade;
import com.e1c.g5rt.utils.crypto.CryptoUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Analytics (ANS) applications through the running program: silent convert-and-update, API clients, the v8 URL,
 * user access info and connection settings, with the state, type, version and data-state rules they rest on.
 */
class AnsApplicationJobsTest {

    /**
     * The source location given to every convertAndUpdateSilent call here, for every application.
     */
    private static final String SOURCE = "classpath:standin/console/";

    /**
     * JUnit fills this static field once for the class; the server's data directory lives in it
     * and is deleted after all tests.
     */
    @TempDir
    static Path dir;

    static TestServer server;

    static AnsApplicationWriteApi write;

    static AnsApplicationReadApi read;

    @BeforeAll
    static void start() {
        // The server is started once and the two APIs are looked up once; every test shares them,
        // which is why each one works on its own application.
        server = TestServer.start(dir);
        write = server.bean(AnsApplicationWriteApi.class);
        read = server.bean(AnsApplicationReadApi.class);
    }

    @AfterAll
    static void stop() {
        // Runs before JUnit deletes the temporary directory, so the server is closed while its
        // files still exist.
        server.close();
    }

    @Test
    void convertsUpdatesAndActivatesSilently() {
        G5ApplicationId id = ans("ans-update");
        // From NEEDS_CONVERSION, a silent convert-and-update with the flag true ends RUNNING with
        // UP_TO_DATE data. This holds both in the returned info and in the stored state. The v8
        // URL test, with the flag false, ends STOPPED instead.
        setDataState(id, ApplicationDataState.NEEDS_CONVERSION);

        ApplicationInfo info = done(write.convertAndUpdateSilent(id, version(id), SOURCE, true));

        assertEquals(ApplicationStateType.RUNNING, info.getApplicationState().getState());
        assertEquals(ApplicationDataState.UP_TO_DATE, info.getApplicationDataState());
        assertEquals(ApplicationStateType.RUNNING, stateful(id).getState());
        // A safepoint path found for the id shows that a backup was made before converting.
        assertTrue(server.bean(IApplicationFilesService.class).findSafepointPath(id).isPresent(), "a backup first");
    }

    /** A retry from CONVERSION_ERROR converts again, one from UPDATE_ERROR does not; neither makes a backup. */
    @Test
    void retriesFromAnErrorStateWithoutABackup() {
        for (ApplicationStateType failed : List.of(ApplicationStateType.CONVERSION_ERROR,
                ApplicationStateType.UPDATE_ERROR)) {
            // The URI is derived from the state name: CONVERSION_ERROR gives
            // ans-retry-conversion-error, so each pass gets a fresh application.
            G5ApplicationId id = ans("ans-retry-" + failed.name().toLowerCase().replace('_', '-'));
            setState(id, failed);
            setDataState(id, ApplicationDataState.NEEDS_CONVERSION);

            // The flag is null here, and both passes end STOPPED.
            ApplicationInfo info = done(write.convertAndUpdateSilent(id, version(id), SOURCE, null));

            // The failed state's name is the assertion message, so a failure shows which pass
            // broke.
            assertEquals(ApplicationStateType.STOPPED, info.getApplicationState().getState(), failed.name());
            assertTrue(server.bean(IApplicationFilesService.class).findSafepointPath(id).isEmpty(), failed.name());
        }
    }

    @Test
    void registersAnHttpApiClient() throws IOException {
        G5ApplicationId id = ans("ans-client");

        // Writing the client twice gives a new client id and password each time. The default user
        // list still holds exactly one user whose name starts with ans-bot-user-.
        RegisteredClientApplication first = done(write.writeApiClient(id, version(id)));
        RegisteredClientApplication second = done(write.writeApiClient(id, version(id)));

        assertNotEquals(first.clientId(), second.clientId());
        assertNotEquals(first.password(), second.password());
        var list = server.bean(IApplicationUserListService.class).getDefaultUserList(id).userListId();
        assertEquals(1, server.bean(IUserManagerFacade.class).userLocator().findInUserList(list).stream()
            .filter(u -> u.name().startsWith("ans-bot-user-")).count());
        // Reads the user manager's file under the instance data directory directly, to see that
        // both client ids were written to it.
        String users = Files.readString(server.bean(IInstance.class).getDataDirectory().resolve("usermanager/users.json"));
        assertTrue(users.contains(first.clientId()) && users.contains(second.clientId()));
    }

    @Test
    void writesTheV8UrlAndRestoresAnEmptyOneOnUpdate() {
        G5ApplicationId id = ans("ans-v8");

        done(write.writeV8Url(id, version(id), "http://v8/written"));
        assertEquals("http://v8/written", v8Url(id));

        // an instance that lost the URL gets the one the application keeps back on update
        server.bean(IApplicationInstanceSettingsRepository.class).write(
            AnsApplicationSettings.builder((AnsApplicationSettings) stateful(id).getSettings()).setV8Url(null).build());
        // Clearing the URL in the instance settings alone makes v8Url() return null, since that
        // helper reads the stored stateful settings.
        assertNull(v8Url(id));
        // With the flag false, the kept URL comes back in both the returned and the stored
        // settings, and the application ends STOPPED.
        ApplicationInfo info = done(write.convertAndUpdateSilent(id, version(id), SOURCE, false));

        assertEquals("http://v8/written", ((AnsApplicationSettings) info.getApplicationSettings()).v8Url());
        assertEquals("http://v8/written", v8Url(id));
        assertEquals(ApplicationStateType.STOPPED, stateful(id).getState());
    }

    @Test
    void writesAndReadsUserAccessInfo() {
        G5ApplicationId id = ans("ans-access");
        // A fresh analytics application reports the shared EMPTY instance, checked by identity.
        assertSame(UserAccessInfo.EMPTY, read.readUserAccessInfo(id));

        done(write.writeUserAccessInfo(id, version(id), List.of("alice", "bob"), true));

        UserAccessInfo info = read.readUserAccessInfo(id);
        assertEquals(List.of("alice", "bob"), info.getUsersWhoHasAccessToSite());
        assertTrue(info.isPublicSite());
    }

    @Test
    void writesAndReadsConnectionSettings() {
        G5ApplicationId id = ans("ans-connection");

        // The JSON string is read back unchanged. Unlike the other writes, writeConnectionSettings
        // takes no version, so the version test leaves it out.
        done(write.writeConnectionSettings(id, "{\"host\":\"db\"}"));

        assertEquals("{\"host\":\"db\"}", done(read.readConnectionSettings(id)));
    }

    @Test
    void anApplicationThatIsNotAnalyticsIsRefused() {
        // A default application, not an analytics one. Every call in the list, reads included,
        // must throw UnsupportedOperationException.
        G5ApplicationId id = server.createDefault("ans-not").getApplicationSettings().applicationId();
        CompoundVersion v = version(id);

        List<Runnable> calls = List.of(
            () -> done(write.convertAndUpdateSilent(id, v, SOURCE, false)),
            () -> done(write.writeApiClient(id, v)),
            () -> done(write.writeV8Url(id, v, "http://v8/x")),
            () -> done(write.writeUserAccessInfo(id, v, List.of("a"), false)),
            () -> done(write.writeConnectionSettings(id, "x")),
            () -> done(read.readConnectionSettings(id)),
            () -> read.readUserAccessInfo(id));
        // assertThrows runs each lambda in turn; the first call that does not throw fails the
        // test.
        calls.forEach(call -> assertThrows(UnsupportedOperationException.class, call::run));
    }

    @Test
    void aWrongVersionIsRefusedAndNothingIsWritten() {
        G5ApplicationId id = ans("ans-version");
        // Keeps the instance part of the current version and puts a different version in the
        // second part, so only that part is stale.
        CompoundVersion stale = CompoundVersion.create(version(id).instanceVersion(), new Version("stale"));

        List<Runnable> calls = List.of(
            () -> done(write.convertAndUpdateSilent(id, stale, SOURCE, true)),
            () -> done(write.writeApiClient(id, stale)),
            () -> done(write.writeV8Url(id, stale, "http://v8/other")),
            () -> done(write.writeUserAccessInfo(id, stale, List.of("a"), true)));
        calls.forEach(call -> assertThrows(ApplicationVersionException.class, call::run));

        assertEquals("http://v8/ans-version", v8Url(id));
        assertSame(UserAccessInfo.EMPTY, read.readUserAccessInfo(id));
        assertEquals(ApplicationStateType.STOPPED, stateful(id).getState());
    }

    @Test
    void dataThatIsNotUpToDateIsRefusedAndReadsEmpty() {
        G5ApplicationId id = ans("ans-data");
        // Written while the data is up to date, so the later read can show the value was kept and
        // not erased.
        done(write.writeUserAccessInfo(id, version(id), List.of("carol"), false));
        setDataState(id, ApplicationDataState.NEEDS_CONVERSION);
        CompoundVersion v = version(id);

        List<Runnable> calls = List.of(
            () -> done(write.writeApiClient(id, v)),
            () -> done(write.writeV8Url(id, v, "http://v8/other")),
            () -> done(write.writeUserAccessInfo(id, v, List.of("dave"), true)),
            () -> done(write.writeConnectionSettings(id, "x")),
            () -> done(read.readConnectionSettings(id)));
        calls.forEach(call -> assertThrows(NotUpToDateException.class, call::run));
        // While the data is not UP_TO_DATE, this read returns EMPTY instead of throwing, unlike
        // readConnectionSettings.
        assertSame(UserAccessInfo.EMPTY, read.readUserAccessInfo(id));

        setDataState(id, ApplicationDataState.UP_TO_DATE);
        // Once the data is UP_TO_DATE again, the earlier write is visible. The connection
        // settings, read through the service directly, are null because this application never had
        // any written.
        assertEquals(List.of("carol"), read.readUserAccessInfo(id).getUsersWhoHasAccessToSite());
        assertNull(server.bean(AnsSettingsService.class).readConnectionSettings(id));
    }

    @Test
    void aStateThatForbidsTheOperationOrAnUnknownIdIsRefused() {
        G5ApplicationId id = ans("ans-state");
        done(write.writeUserAccessInfo(id, version(id), List.of("erin"), true));
        // UPDATE_ERROR forbids every listed write and the connection-settings read.
        setState(id, ApplicationStateType.UPDATE_ERROR);
        CompoundVersion v = version(id);

        List<Runnable> calls = List.of(
            () -> done(write.writeApiClient(id, v)),
            () -> done(write.writeV8Url(id, v, "http://v8/other")),
            () -> done(write.writeUserAccessInfo(id, v, List.of("a"), true)),
            () -> done(write.writeConnectionSettings(id, "x")),
            () -> done(read.readConnectionSettings(id)));
        calls.forEach(call -> assertThrows(ApplicationOperationException.class, call::run));
        // In the forbidden state, readUserAccessInfo again returns EMPTY instead of throwing.
        assertSame(UserAccessInfo.EMPTY, read.readUserAccessInfo(id));

        // From RUNNING, convert-and-update is refused as well.
        setState(id, ApplicationStateType.RUNNING);
        assertThrows(ApplicationOperationException.class,
            () -> done(write.convertAndUpdateSilent(id, version(id), SOURCE, true)));

        // A random id names no application, so both the write and the read throw
        // ApplicationNotFoundException.
        G5ApplicationId unknown = new G5ApplicationId(CryptoUtils.generateSecureRandomBytes());
        assertThrows(ApplicationNotFoundException.class, () -> done(write.writeConnectionSettings(unknown, "x")));
        assertThrows(ApplicationNotFoundException.class, () -> read.readUserAccessInfo(unknown));
    }

    private static G5ApplicationId ans(String uri) {
        return server.createAns(uri, "http://v8/" + uri).getApplicationSettings().applicationId();
    }

    private static <T> T done(Operation<T> operation) {
        // Blocks until the operation completes; Reactor's block rethrows a failed operation's
        // error in the caller, where assertThrows catches it.
        return operation.getResult().block();
    }

    private static StatefulApplicationSettings stateful(G5ApplicationId id) {
        // orElseThrow fails the test at once if the application has no stored settings.
        return server.bean(ApplicationReadApi.class).findStatefulSettings(id).orElseThrow();
    }

    private static CompoundVersion version(G5ApplicationId id) {
        // Re-read on each call, so it reflects any settings or state written since the last call.
        return stateful(id).getSettings().compoundVersion();
    }

    private static String v8Url(G5ApplicationId id) {
        return ((AnsApplicationSettings) stateful(id).getSettings()).v8Url();
    }

    private static void setState(G5ApplicationId id, ApplicationStateType state) {
        // Writes the state straight into the external state repository with the current external
        // version, bypassing the lifecycle.
        server.bean(IApplicationExternalStateRepository.class).write(new ApplicationState(id, state),
            version(id).externalVersion());
    }

    private static void setDataState(G5ApplicationId id, ApplicationDataState state) {
        // Changes only the cached data state, which the APIs check before reading or writing.
        server.bean(ApplicationDataAndProjectStateCache.class).updateDataState(id, state);
    }
}
