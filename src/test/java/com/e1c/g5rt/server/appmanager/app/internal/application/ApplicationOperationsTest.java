/*
 * Tests of ApplicationOperations run against one TestServer that is started once in a temporary
 * directory and shared by every test. They cover creating the bundled console application and
 * refusing a duplicate or unbundled publication URI, retrying initialization of a registered or
 * interrupted application, completing a prepared update, starting a stopped application, and the
 * order in which ApplicationActionExecutor rolls back a failed staged update. Each operation
 * returns an object whose getResult() is blocked on, so the assertions see either the finished
 * outcome or the thrown exception. Helpers read the stored state, overwrite it directly in the
 * external state repository, and register an application without initializing it. Because the
 * server is shared, each test creates its applications under its own publication URI.
 */
package com.e1c.g5rt.server.appmanager.app.internal.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.g5rt.app.manager.domain.application.ApplicationInitializationActionType;
import com.e1c.g5rt.app.manager.domain.application.ApplicationInitializationProcess;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSettings;
import com.e1c.g5rt.app.manager.domain.application.ApplicationState;
import com.e1c.g5rt.app.manager.domain.application.ApplicationStateType;
import com.e1c.g5rt.app.manager.domain.application.CompoundVersion;
import com.e1c.g5rt.app.manager.domain.application.EmbeddedApplicationSettings;
import com.e1c.g5rt.app.manager.domain.application.Version;
import com.e1c.g5rt.app.manager.domain.database.DatabaseType;
import com.e1c.g5rt.app.manager.lifecycle.spi.AppLifecycleActionsResult;
import com.e1c.g5rt.app.manager.lifecycle.spi.IAppLifecycleAction;
import com.e1c.g5rt.app.manager.lifecycle.spi.IAppLifecycleActionObserver;
import com.e1c.g5rt.app.manager.lifecycle.spi.IAppLifecycleActionProvider;
import com.e1c.g5rt.app.manager.lifecycle.spi.LifecycleActionException;
import com.e1c.g5rt.app.manager.lifecycle.spi.LifecycleComponent;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationCreateRequest;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationInternalException;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationNotFoundException;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationOperations;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationReadApi;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationVersionException;
import com.e1c.g5rt.server.appmanager.repo.external.api.IApplicationExternalStateRepository;
import com.e1c.g5rt.server.validation.api.ValidationFailureException;
import com.e1c.g5rt.standin.lifecycle.ConsoleApplication;
import com.e1c.g5rt.utils.crypto.CryptoUtils;
import com.google.common.util.concurrent.Uninterruptibles;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The operations the start-up runs on default and embedded applications, through the running program.
 */
class ApplicationOperationsTest {

    /**
     * Static, so JUnit makes one directory for the whole class; the server keeps its data under
     * it, and the unbundled-URI test walks it looking for files.
     */
    @TempDir
    static Path dir;

    /**
     * Started once in start() and closed once in stop(), so every application a test creates stays
     * visible to the tests that run after it.
     */
    static TestServer server;

    static ApplicationOperations operations;

    @BeforeAll
    static void start() {
        server = TestServer.start(dir);
        // Looked up only after the server has started, because the bean comes from the running
        // server.
        operations = server.bean(ApplicationOperations.class);
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    @Test
    void createsTheBundledApplicationAndRefusesItsUriTwice() {
        var console = server.bean(ApplicationReadApi.class).findStatefulSettings(server.console()).orElseThrow();
        assertEquals(ApplicationStateType.STOPPED, console.getState());
        assertEquals("1.0.0", ((EmbeddedApplicationSettings) console.getSettings()).embeddedProjectVersion());

        // Uses the console's own publication URI with a fresh random id. The refusal surfaces only
        // when the result is blocked on, as a ValidationFailureException.
        var again = operations.createApplication(new ApplicationCreateRequest.ApplicationCreateRequestBuilder()
            .name("Console").publicationUri(ConsoleApplication.PUBLICATION_URI).databaseType(DatabaseType.FILE)
            .applicationId(new G5ApplicationId(CryptoUtils.generateSecureRandomBytes())).build());
        assertThrows(ValidationFailureException.class, () -> again.getResult().block());
    }

    @Test
    void refusesAUriNoBundledApplicationHasAndCreatesNothing() throws IOException {
        // No bundled application has the URI "unbundled", so creation is expected to end in
        // ApplicationNotFoundException.
        var created = operations.createApplication(new ApplicationCreateRequest.ApplicationCreateRequestBuilder()
            .name("Unbundled").publicationUri("unbundled").databaseType(DatabaseType.FILE)
            .applicationId(new G5ApplicationId(CryptoUtils.generateSecureRandomBytes())).build());

        assertThrows(ApplicationNotFoundException.class, () -> created.getResult().block());
        // Walks the whole temporary directory and requires that no file name starts with the
        // application name, which shows the failed creation left no database behind.
        try (var paths = Files.walk(dir)) {
            assertTrue(paths.noneMatch(p -> p.getFileName().toString().startsWith("Unbundled")), "no database");
        }
    }

    @Test
    void retriesTheInitializationOfARegisteredApplication() {
        // registerOnly stores the copy in the REGISTERED state without running any initialization.
        G5ApplicationId id = registerOnly(server.createDefault("template").getApplicationSettings());
        assertEquals(ApplicationStateType.REGISTERED, stateOf(id));

        // The cast to Boolean picks the Boolean overload of retryInitialization. Passing null
        // moves the application to STOPPED, both in the returned info and in the stored state.
        var info = operations.retryInitialization(id, (Boolean) null).getResult().block();

        assertEquals(ApplicationStateType.STOPPED, info.getApplicationState().getState());
        assertEquals(ApplicationStateType.STOPPED, stateOf(id));
        // The console is already created and stopped, so retrying its initialization is expected
        // to throw ApplicationNotFoundException.
        assertThrows(ApplicationNotFoundException.class,
            () -> operations.retryInitialization(server.console(), (Boolean) null).getResult().block());
    }

    @Test
    void rollsBackAnInterruptedUpdateKeepingOldDataOnlyWhenItsUpdateCouldBeCancelled() {
        var cause = new ApplicationInternalException(() -> "interrupted");
        G5ApplicationId withoutPending = server.createDefault("interrupted-a").getApplicationSettings().applicationId();
        // The state is forced to UPDATING with no prepared update behind it. Retrying with a cause
        // then leaves the application in UPDATE_ERROR.
        setState(withoutPending, ApplicationStateType.UPDATING);
        assertEquals(ApplicationStateType.UPDATE_ERROR, operations.retryInitialization(withoutPending, cause)
            .getResult().block().getApplicationState().getState());

        G5ApplicationId withPending = server.createDefault("interrupted-b").getApplicationSettings().applicationId();
        // This time an update is prepared before the state is forced to UPDATING, and the same
        // retry ends in STOPPED instead.
        server.prepareUpdate(withPending);
        setState(withPending, ApplicationStateType.UPDATING);
        assertEquals(ApplicationStateType.STOPPED, operations.retryInitialization(withPending, cause)
            .getResult().block().getApplicationState().getState());
    }

    @Test
    void completesAPreparedUpdateOfTheRightVersion() {
        var settings = server.createDefault("updated").getApplicationSettings();
        G5ApplicationId id = settings.applicationId();
        // A newly created application has no prepared update, so canCompleteUpdate answers false.
        assertFalse(operations.canCompleteUpdate(id).getResult().block());

        server.prepareUpdate(id);
        // Both the prepared update and the UPDATE_ERROR state are set before canCompleteUpdate
        // turns true.
        setState(id, ApplicationStateType.UPDATE_ERROR);
        assertTrue(operations.canCompleteUpdate(id).getResult().block());
        DefaultApplicationManagementService service = server.bean(DefaultApplicationManagementService.class);
        // The application's current compound version is read before completion. The console's
        // version below stands for a version that does not match.
        CompoundVersion current = service.getSettings(id).compoundVersion();
        assertThrows(ApplicationVersionException.class, () -> operations.completeUpdate(id,
            service.getSettings(server.console()).compoundVersion()).getResult().block());

        // Completing with the matching version stops the application, and afterwards
        // canCompleteUpdate answers false again.
        var info = operations.completeUpdate(id, current).getResult().block();

        assertEquals(ApplicationStateType.STOPPED, info.getApplicationState().getState());
        assertFalse(operations.canCompleteUpdate(id).getResult().block());
    }

    @Test
    void startsAStoppedApplicationWithoutItsVersion() {
        G5ApplicationId id = server.createDefault("started").getApplicationSettings().applicationId();

        // The application comes out of createDefault already stopped, and this call moves it to
        // RUNNING in both the returned info and the stored state.
        var info = operations.startApplicationWithoutVersion(id).getResult().block();

        assertEquals(ApplicationStateType.RUNNING, info.getApplicationState().getState());
        assertEquals(ApplicationStateType.RUNNING, stateOf(id));
    }

    @Test
    void aStagedUpdateFailingAtItsTopLevelUndoesTheLevelsFromTheTopDown() {
        // A thread-safe list, so names appended by rollbacks running on any thread are all kept,
        // in the order they arrive.
        List<String> undone = new CopyOnWriteArrayList<>();
        // The higher the level, the longer its rollback takes: levels undone at once would end bottom first.
        Map<IAppLifecycleActionProvider, IAppLifecycleAction> actions = new LinkedHashMap<>();
        // Each anonymous provider is a distinct key by identity, and LinkedHashMap keeps them in
        // insertion order. The three actions form a chain DATABASE_READY, then EVENT_LOG_SERVICE,
        // then APPLIED_WEB_APP. Only the top action fails, so all three levels have to be undone.
        actions.put(new IAppLifecycleActionProvider() { },
            action(LifecycleComponent.DATABASE_READY, null, false, 0, undone));
        actions.put(new IAppLifecycleActionProvider() { },
            action(LifecycleComponent.EVENT_LOG_SERVICE, LifecycleComponent.DATABASE_READY, false, 150, undone));
        actions.put(new IAppLifecycleActionProvider() { },
            action(LifecycleComponent.APPLIED_WEB_APP, LifecycleComponent.EVENT_LOG_SERVICE, true, 300, undone));

        // The provider list is passed in insertion order, and actions::get resolves each provider
        // to its action. The staged run is applied to the console's id.
        var results = server.bean(ApplicationActionExecutor.class).applyActionsStaged(server.console(),
            List.copyOf(actions.keySet()), actions::get);

        assertEquals(AppLifecycleActionsResult.Status.FAILED, results.getPrimaryResult().getStatus());
        assertEquals(List.of("APPLIED_WEB_APP", "EVENT_LOG_SERVICE", "DATABASE_READY"), undone);
    }

    /** An update action of the component, after its dependency; its rollback waits, then notes the component. */
    private static IAppLifecycleAction action(LifecycleComponent component, LifecycleComponent dependency,
            boolean fails, long rollbackMillis, List<String> undone) {
        // perform reports its outcome through the observer rather than by throwing.
        return new IAppLifecycleAction() {
            @Override
            public void perform(G5ApplicationId id, IAppLifecycleActionObserver observer) {
                if (fails) {
                    observer.failed(new LifecycleActionException(() -> "failed"));
                } else {
                    observer.completed();
                }
            }

            @Override
            public void rollback(G5ApplicationId id, IAppLifecycleActionObserver observer) {
                // Sleeps through interrupts, so each level's rollback lasts its full delay before
                // it records its component.
                Uninterruptibles.sleepUninterruptibly(rollbackMillis, TimeUnit.MILLISECONDS);
                undone.add(component.name());
                observer.completed();
            }

            @Override
            public Collection<LifecycleComponent> getDependencies() {
                // A null dependency marks the bottom level, which has no dependencies.
                return dependency == null ? List.of() : List.of(dependency);
            }

            @Override
            public LifecycleComponent getComponent() {
                return component;
            }
        };
    }

    private static ApplicationStateType stateOf(G5ApplicationId id) {
        // Throws NoSuchElementException when the id has no stored settings.
        return server.bean(ApplicationReadApi.class).findStatefulSettings(id).orElseThrow().getState();
    }

    private static void setState(G5ApplicationId id, ApplicationStateType type) {
        // Writes the state straight into the external state repository under a Version built from
        // "ApplicationSettings" and the id. This bypasses the operations, so a test can set up
        // states such as UPDATING or UPDATE_ERROR.
        server.bean(IApplicationExternalStateRepository.class).write(new ApplicationState(id, type),
            new Version("ApplicationSettings", id));
    }

    /** Registers a copy of a template application under a new id and URI, without initializing it. */
    private static G5ApplicationId registerOnly(ApplicationSettings template) {
        DefaultApplicationManagementService service = server.bean(DefaultApplicationManagementService.class);
        // The copy gets a fresh random id. Its publication URI is fixed to "registered", so the
        // helper can be used only once per server.
        G5ApplicationId id = new G5ApplicationId(CryptoUtils.generateSecureRandomBytes());
        // Rebuilds the template with the new id and URI, then lets the discoverer fill in its
        // database and version.
        ApplicationSettings settings = service.settingsBuilderDiscoverer.withDatabaseAndVersion(
            com.e1c.g5rt.app.manager.domain.application.DefaultApplicationSettings.builder(
                (com.e1c.g5rt.app.manager.domain.application.DefaultApplicationSettings) template)
                .setApplicationId(id).setPublicationUri("registered").build());
        var source = server.consoleSource(id);
        // Builds user lists from an empty list, with the remaining two arguments set to null and
        // true. Their appUserLists go into the create context below.
        var lists = service.buildUserLists(settings, List.of(), null, true);
        // The process is a CREATE whose state is REGISTERED. This is what keeps the application
        // registered but not initialized.
        var process = ApplicationInitializationProcess.builder().setApplicationId(id)
            .setInitializationActionType(ApplicationInitializationActionType.CREATE)
            .setApplicationStateType(ApplicationStateType.REGISTERED)
            .setCreateContext(ApplicationInitializationProcess.CreateContext.builder().setApplicationId(id)
                .setApplicationSourcePersistent(source).setSettings(settings).setAppUserLists(lists.appUserLists)
                .setPermissions(settings.permissions()).build())
            .build();
        // registerApplication runs inside runOperation under the name "test", and the helper
        // blocks until it finishes, so the id is usable as soon as it is returned.
        service.runOperation(id, context -> service.registerApplication(settings, process, context), "test")
            .getResult().block();
        return id;
    }
}
