/*
 * Tests of the read side, ApplicationReadApi, ApplicationInfoReadService and
 * ApplicationSettingsProvider, run against one TestServer prepared once. It holds an ANS
 * application, a default application, the console, a broken ANS application whose creation threw,
 * and a stuck default application whose stored state was overwritten to INITIALIZING. Each test
 * compares what the readers return with what sits in the repositories. Some tests put or delete
 * initialization processes to see how the readers merge a process with the stored settings. Those
 * changes are undone in finally blocks, because every test reads the same fixtures.
 */
package com.e1c.g5rt.server.appmanager.app.internal.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.g5rt.app.manager.domain.application.AnsApplicationSettings;
import com.e1c.g5rt.app.manager.domain.application.ApplicationDataState;
import com.e1c.g5rt.app.manager.domain.application.ApplicationInitializationActionType;
import com.e1c.g5rt.app.manager.domain.application.ApplicationInitializationProcess;
import com.e1c.g5rt.app.manager.domain.application.ApplicationProjectState;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSettings.ApplicationType;
import com.e1c.g5rt.app.manager.domain.application.ApplicationState;
import com.e1c.g5rt.app.manager.domain.application.ApplicationStateType;
import com.e1c.g5rt.app.manager.domain.application.CompoundVersion;
import com.e1c.g5rt.app.manager.domain.application.DefaultApplicationSettings;
import com.e1c.g5rt.app.manager.domain.application.Version;
import com.e1c.g5rt.app.manager.domain.application.read.ApplicationInfo;
import com.e1c.g5rt.app.manager.domain.application.read.StatefulApplicationSettings;
import com.e1c.g5rt.app.manager.domain.userlist.AppUserList;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.server.appmanager.app.api.ApplicationSettingsProvider;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationNotFoundException;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationReadApi;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationSettingsInconsistencyException;
import com.e1c.g5rt.server.appmanager.repo.external.api.IApplicationExternalStateRepository;
import com.e1c.g5rt.server.appmanager.repo.external.api.IApplicationExternalUserListRepository;
import com.e1c.g5rt.server.appmanager.repo.instance.application.IApplicationInitializationProcessRepository;
import com.e1c.g5rt.server.appmanager.repo.instance.application.IApplicationInstanceSettingsRepository;
import com.e1c.g5rt.utils.crypto.CryptoUtils;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Reading applications (J11-J13): infos, settings and states, database settings, publication URI,
 * version and instance paths, for applications made through the module's services.
 */
class ApplicationReadJobsTest {

    /**
     * Static, so JUnit makes one directory for the class. The expected instance data and backup
     * directories are resolved beneath it.
     */
    @TempDir
    static Path dir;
    static TestServer server;
    static ApplicationReadApi read;
    static ApplicationSettingsProvider aggregator;
    static IApplicationInitializationProcessRepository processes;
    static ApplicationInfo ans;
    static ApplicationInfo def;
    /** An analytics application whose initialization failed (no v8 URL): it keeps its process. */
    static G5ApplicationId broken;
    /** A default application whose stored state says INITIALIZING though it has no process. */
    static G5ApplicationId stuck;
    static G5ApplicationId console;
    /**
     * A random id that is never registered. Every lookup by it should report that nothing was
     * found.
     */
    static final G5ApplicationId UNKNOWN = new G5ApplicationId(CryptoUtils.generateSecureRandomBytes());

    @BeforeAll
    static void start() {
        // Every fixture is created once here, and all tests share them.
        server = TestServer.start(dir);
        ans = server.createAns("read-ans", "http://v8/read-ans");
        def = server.createDefault("read-def");
        console = server.console();
        read = server.bean(ApplicationReadApi.class);
        aggregator = server.bean(ApplicationSettingsProvider.class);
        processes = server.bean(IApplicationInitializationProcessRepository.class);
        // An empty v8 URL makes creation throw. The application is still listed afterwards and
        // keeps its initialization process, so its id is recovered by its publication URI.
        assertThrows(RuntimeException.class, () -> server.createAns("read-broken", ""));
        broken = read.listAnsAndDefaultSettings().stream()
            .filter(s -> s.getSettings().publicationUri().equals("read-broken"))
            .findAny().orElseThrow().getSettings().applicationId();
        stuck = id(server.createDefault("read-stuck"));
        // Overwrites only the stored state and leaves no initialization process behind, which
        // produces the stuck case.
        server.bean(IApplicationExternalStateRepository.class).write(
            new ApplicationState(stuck, ApplicationStateType.INITIALIZING), new Version("ApplicationSettings", stuck));
    }

    @AfterAll
    static void stop() {
        // server stays null if TestServer.start threw, and the check keeps that failure from being
        // hidden by a NullPointerException.
        if (server != null) {
            server.close();
        }
    }

    @Test
    void infoOfEachApplicationCarriesWhatWasStored() {
        ApplicationInfoReadService second = server.bean(ApplicationInfoReadService.class);
        IApplicationExternalUserListRepository lists = server.bean(IApplicationExternalUserListRepository.class);
        // Both info readers are checked for each of the three finished applications against the
        // separate stores: settings, state, user lists and default user list.
        for (G5ApplicationId id : List.of(id(ans), id(def), console)) {
            for (ApplicationInfo info : List.of(read.getApplicationInfo(id), second.getApplicationInfo(id))) {
                assertEquals(read.findSettings(id).orElseThrow().publicationUri(),
                    info.getApplicationSettings().publicationUri());
                assertEquals(new ApplicationState(id, read.findStatefulSettings(id).orElseThrow().getState()),
                    info.getApplicationState());
                assertEquals(ApplicationDataState.UP_TO_DATE, info.getApplicationDataState());
                assertEquals(ApplicationProjectState.COMPATIBLE, info.getApplicationConfigurationState());
                assertNull(info.getApplicationErrorMessage());
                assertEquals(lists.getApplicationUserListsInfo(id).userLists, info.getUserLists());
                assertEquals(lists.getDefaultUserList(id).userListId(), info.getDefaultUserList());
            }
        }
        // The user lists read back equal those returned when the ANS application was created.
        assertEquals(ans.getUserLists(), read.getApplicationInfo(id(ans)).getUserLists());
        assertEquals("http://v8/read-ans",
            ((AnsApplicationSettings) read.getApplicationInfo(id(ans)).getApplicationSettings()).v8Url());
        // The listings split the applications: the ANS and default lists include both created
        // applications but not the console, and the embedded list holds exactly the console.
        Set<G5ApplicationId> listed = ids(read.listAnsAndDefaultInfos(), i -> i.getApplicationSettings().applicationId());
        assertTrue(listed.containsAll(Set.of(id(ans), id(def))) && !listed.contains(console));
        assertEquals(Set.of(console), ids(read.listEmbeddedInfos(), i -> i.getApplicationSettings().applicationId()));
    }

    @Test
    void infoWhileInitializingComesFromTheProcess() {
        // broken still has the process left by its failed creation, and that process is the source
        // of the expected values.
        ApplicationInitializationProcess process = processes.find(broken).orElseThrow();
        for (ApplicationInfo info : List.of(read.getApplicationInfo(broken),
                server.bean(ApplicationInfoReadService.class).getApplicationInfo(broken))) {
            // While a process exists, the info shows INITIALIZATION_ERROR with the process's error
            // message, and data and configuration states are UNKNOWN.
            assertEquals(ApplicationStateType.INITIALIZATION_ERROR, info.getApplicationState().getState());
            assertEquals(process.getErrorMessage().toString(), info.getApplicationErrorMessage().toString());
            assertEquals(ApplicationDataState.UNKNOWN, info.getApplicationDataState());
            assertEquals(ApplicationProjectState.UNKNOWN, info.getApplicationConfigurationState());
            // User lists come from the process's create context, and the default is the list
            // flagged as default.
            List<AppUserList> lists = process.getCreateContext().getAppUserLists();
            assertEquals(lists.stream().map(AppUserList::userListId).toList(), info.getUserLists());
            assertEquals(lists.stream().filter(AppUserList::isDefault).findAny().orElseThrow().userListId(),
                info.getDefaultUserList());
        }
    }

    @Test
    void unknownApplicationIsNotFound() {
        // Methods named get throw ApplicationNotFoundException for an unknown id, while methods
        // named find return an empty Optional.
        assertThrows(ApplicationNotFoundException.class, () -> read.getApplicationInfo(UNKNOWN));
        assertThrows(ApplicationNotFoundException.class,
            () -> server.bean(ApplicationInfoReadService.class).getApplicationInfo(UNKNOWN));
        assertTrue(read.findSettings(UNKNOWN).isEmpty());
        assertTrue(read.findStatefulSettings(UNKNOWN).isEmpty());
        assertThrows(ApplicationNotFoundException.class, () -> read.getDatabaseSettings(UNKNOWN));
        assertTrue(read.findDatabaseSettings(UNKNOWN).isEmpty());
        assertTrue(read.findPublicationUri(UNKNOWN).isEmpty());
        assertThrows(ApplicationNotFoundException.class, () -> read.getCompoundVersion(UNKNOWN));
    }

    @Test
    void findsAndListsSettingsAndStates() {
        StatefulApplicationSettings found = read.findStatefulSettings(id(def)).orElseThrow();
        assertEquals("read-def", found.getSettings().publicationUri());
        assertEquals(ApplicationStateType.STOPPED, found.getState());
        assertEquals("http://v8/read-ans", ((AnsApplicationSettings) read.findSettings(id(ans)).orElseThrow()).v8Url());

        Function<StatefulApplicationSettings, G5ApplicationId> sid = s -> s.getSettings().applicationId();
        Set<G5ApplicationId> ansAndDefault = ids(read.listAnsAndDefaultSettings(), sid);
        assertTrue(ansAndDefault.containsAll(Set.of(id(ans), id(def))) && !ansAndDefault.contains(console));
        assertEquals(Set.of(console), ids(read.listEmbeddedSettings(), sid));
        assertTrue(ids(read.listAllStatefulSettings(), sid).containsAll(Set.of(id(ans), id(def), console)));
        // Checks containment only, because the server holds other applications as well. The
        // console's expected state is read back instead of being fixed.
        assertTrue(read.getAllApplicationStates().containsAll(List.of(new ApplicationState(id(ans),
            ApplicationStateType.STOPPED), new ApplicationState(console, read.listEmbeddedSettings().get(0).getState()))));
        assertEquals(Set.of(console), ids(read.listEmbeddedStates(), ApplicationState::getApplicationId));
        Set<G5ApplicationId> defaults = ids(read.listDefaultStates(), ApplicationState::getApplicationId);
        assertTrue(defaults.contains(id(def)) && !defaults.contains(id(ans)));
        Set<G5ApplicationId> ansOnly = ids(aggregator.listSettings(ApplicationType.ANS), s -> s.applicationId());
        assertTrue(ansOnly.contains(id(ans)) && !ansOnly.contains(id(def)));
        // Exactly three applications are embedded or default: the console, def and stuck. Neither
        // ANS application appears.
        assertEquals(Set.of(console, id(def), stuck), ids(aggregator.listStatefulSettings(ApplicationType.EMBEDDED,
            ApplicationType.DEFAULT), sid));
    }

    @Test
    void registrationOverridesTheExternalSettingsAndKeepsTheStoredUserLists() {
        DefaultApplicationSettings registered = DefaultApplicationSettings.builder(
            (DefaultApplicationSettings) read.findSettings(id(def)).orElseThrow()).setDisplayName("being registered")
            .build();
        // A REGISTER process carrying a changed display name is put over def's existing stored
        // data.
        processes.put(ApplicationInitializationProcess.builder().setApplicationId(id(def))
            .setInitializationActionType(ApplicationInitializationActionType.REGISTER)
            .setApplicationStateType(ApplicationStateType.REGISTERED)
            .setRegisterContext(new ApplicationInitializationProcess.RegisterContext(registered)).build());
        try {
            // Stateful settings now come from the process: its display name and the REGISTERED
            // state.
            StatefulApplicationSettings found = read.findStatefulSettings(id(def)).orElseThrow();
            assertEquals("being registered", found.getSettings().displayName());
            assertEquals(ApplicationStateType.REGISTERED, found.getState());
            ApplicationInfo info = read.getApplicationInfo(id(def));
            // User lists still come from the stored lists made at creation, not from the register
            // context.
            assertEquals(def.getUserLists(), info.getUserLists());
            assertEquals(def.getDefaultUserList(), info.getDefaultUserList());
        } finally {
            // Deleting the process lets def read normally again in the other tests.
            processes.delete(id(def));
        }
    }

    @Test
    void storesThatDisagreeAreAnInconsistencyAndTheVersionFallsBackToTheInstance() {
        G5ApplicationId orphan = new G5ApplicationId(CryptoUtils.generateSecureRandomBytes());
        // A process for an id that has no stored settings anywhere. Reading it is expected to be
        // an inconsistency rather than a not-found.
        processes.put(ApplicationInitializationProcess.builder().setApplicationId(orphan)
            .setApplicationStateType(ApplicationStateType.REGISTERED)
            .setCreateContext(ApplicationInitializationProcess.CreateContext.builder().setApplicationId(orphan)
                .build()).build());
        try {
            assertThrows(ApplicationSettingsInconsistencyException.class, () -> read.findStatefulSettings(orphan));
        } finally {
            processes.delete(orphan);
        }

        ApplicationInitializationProcess process = processes.find(broken).orElseThrow();
        // With broken's process removed, its stores no longer agree, and the aggregator reports an
        // inconsistency.
        processes.delete(broken);
        try {
            assertThrows(ApplicationSettingsInconsistencyException.class,
                () -> aggregator.findStatefulSettings(broken));
            CompoundVersion version = read.getCompoundVersion(broken);
            // The compound version still resolves, built from the instance settings' version with
            // a null second part.
            assertEquals(CompoundVersion.create(server.bean(IApplicationInstanceSettingsRepository.class).read(broken)
                .orElseThrow().getInstanceVersion(), null), version);
        } finally {
            // Puts the saved process back so the other tests still find broken in its error state.
            processes.put(process);
        }
    }

    @Test
    void anInitializationStateWithoutItsProcessIsNotFound() {
        // The stored INITIALIZING state is read back, yet both info readers throw
        // ApplicationNotFoundException, because no process exists to build the info from.
        assertEquals(ApplicationStateType.INITIALIZING, read.findStatefulSettings(stuck).orElseThrow().getState());
        assertThrows(ApplicationNotFoundException.class, () -> read.getApplicationInfo(stuck));
        assertThrows(ApplicationNotFoundException.class,
            () -> server.bean(ApplicationInfoReadService.class).getApplicationInfo(stuck));
    }

    @Test
    void readsDatabaseSettingsPublicationUriVersionAndPaths() {
        // For both created applications, the database settings, publication URI and compound
        // version read back match what creation returned and what findSettings reports. The
        // external part of each version is known.
        for (ApplicationInfo created : List.of(ans, def)) {
            G5ApplicationId id = id(created);
            assertEquals(created.getApplicationSettings().database(), read.getDatabaseSettings(id));
            assertEquals(created.getApplicationSettings().database(), read.findDatabaseSettings(id).orElseThrow());
            assertEquals(created.getApplicationSettings().publicationUri(), read.findPublicationUri(id).orElseThrow());
            CompoundVersion version = read.getCompoundVersion(id);
            assertTrue(version.isExternalVersionKnown());
            assertEquals(read.findSettings(id).orElseThrow().compoundVersion(), version);
        }
        // Instance data lives in "data" under the temporary directory. An application's backups go
        // in data/backups/<id>, where <id> is the id's string form.
        assertEquals(dir.resolve("data"), read.getApplicationsInstance().getInstanceDataDir());
        assertEquals(dir.resolve("data").resolve("backups").resolve(console.toString()),
            read.getApplicationsInstance().getApplicationBackupsDir(console));
    }

    private static G5ApplicationId id(ApplicationInfo info) {
        return info.getApplicationSettings().applicationId();
    }

    private static <T> Set<G5ApplicationId> ids(List<T> items, Function<T, G5ApplicationId> id) {
        // Collected into a Set, so the comparisons ignore order and duplicates.
        return items.stream().map(id).collect(Collectors.toSet());
    }
}
