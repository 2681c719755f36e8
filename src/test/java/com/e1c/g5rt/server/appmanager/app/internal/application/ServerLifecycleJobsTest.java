/*
 * Tests the server's start-up and shutdown hooks by running the program twice on one temporary
 * directory. The first run creates default applications and writes each one's stored state
 * directly, as if a crash had left it there. It also plants initialization processes, prepares
 * pending updates, and registers a listener and a subscription. It then submits cancellable
 * binary-store work, and closing it performs the normal shutdown whose effects land in static
 * fields. The second run starts on the same directory and records each application's settled state
 * in afterStart. The ordered tests assert on these captured results, and the last one fast-stops
 * the shared server, so the order annotations matter.
 */
package com.e1c.g5rt.server.appmanager.app.internal.application;

import static com.e1c.g5rt.app.manager.domain.application.ApplicationStateType.POST_UPDATING;
import static com.e1c.g5rt.app.manager.domain.application.ApplicationStateType.PRE_UPDATING;
import static com.e1c.g5rt.app.manager.domain.application.ApplicationStateType.RUNNING;
import static com.e1c.g5rt.app.manager.domain.application.ApplicationStateType.STOPPED;
import static com.e1c.g5rt.app.manager.domain.application.ApplicationStateType.STOPPING;
import static com.e1c.g5rt.app.manager.domain.application.ApplicationStateType.UPDATE_ERROR;
import static com.e1c.g5rt.app.manager.domain.application.ApplicationStateType.UPDATING;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.chassis.app.runtime.api.ShutdownRequest;
import com.e1c.g5rt.app.manager.domain.application.ApplicationDataState;
import com.e1c.g5rt.app.manager.domain.application.ApplicationInitializationActionType;
import com.e1c.g5rt.app.manager.domain.application.ApplicationInitializationProcess;
import com.e1c.g5rt.app.manager.domain.application.ApplicationProjectState;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSettings;
import com.e1c.g5rt.app.manager.domain.application.ApplicationState;
import com.e1c.g5rt.app.manager.domain.application.ApplicationStateType;
import com.e1c.g5rt.app.manager.domain.application.Version;
import com.e1c.g5rt.app.manager.domain.application.subscriptions.AppManagerEvent;
import com.e1c.g5rt.app.manager.domain.application.subscriptions.ApplicationStateChangedEvent;
import com.e1c.g5rt.app.manager.domain.application.subscriptions.EventType;
import com.e1c.g5rt.app.manager.domain.application.subscriptions.IEvent;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationActivationStatusApi;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationLifecycleApi;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationReadApi;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationStateListener;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationStateListenerRegistry;
import com.e1c.g5rt.server.appmanager.app.api.application.IEventsSubscriptionService;
import com.e1c.g5rt.server.appmanager.app.api.application.SubscriptionRequest;
import com.e1c.g5rt.server.appmanager.app.internal.application.appengine.support.ApplicationProjectUpdater;
import com.e1c.g5rt.server.appmanager.repo.external.api.ApplicationExternalRepositoryUnavailableException;
import com.e1c.g5rt.server.appmanager.repo.external.api.IApplicationExternalStateRepository;
import com.e1c.g5rt.server.appmanager.repo.instance.application.IApplicationInitializationProcessRepository;
import com.e1c.g5rt.server.operations.Operation;
import com.e1c.g5rt.server.operations.OperationBuilder;
import com.e1c.g5rt.server.operations.OperationManager;
import com.e1c.g5rt.standin.appapi.StandInNotificationSender;
import com.e1c.g5rt.utils.crypto.CryptoUtils;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The hooks the server calls at start and at shutdown. A first run creates default applications and
 * leaves each in a stored state (as a crash would), then stops normally; a second run on the same
 * directory brings them to their start-up state, and the last test stops it fast.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ServerLifecycleJobsTest {

    private static final String ENDPOINT = "http://127.0.0.1/subscriber";

    /**
     * Static, so JUnit creates it once before runTwice and both runs and all tests share the same
     * directory.
     */
    @TempDir
    static Path dir;

    /**
     * The second run, shared by every test; the fast-shutdown test stops it and stop closes it.
     */
    static TestServer server;
    /**
     * Id of the bundled console, found in the first run and compared with the id the second run
     * reports.
     */
    static G5ApplicationId console;
    /**
     * State of the console read in the first run, right after its start created it and before any
     * other application exists.
     */
    static ApplicationStateType consoleAfterCreation;
    /** Applications by the state the first run left them in. */
    static final Map<ApplicationStateType, G5ApplicationId> apps = new EnumMap<>(ApplicationStateType.class);
    /**
     * An application whose stored state is not overwritten and which gets an IMPORT initialization
     * process that the next start must keep.
     */
    static G5ApplicationId stoppedWithImport;
    /**
     * State each application had after the second start, read only once its operations had ended.
     */
    static final Map<G5ApplicationId, ApplicationStateType> afterStart = new HashMap<>();
    /**
     * Thread-safe list, because the listener adds to it while the first server shuts down.
     */
    static final List<G5ApplicationId> stoppedAtFirstShutdown = new CopyOnWriteArrayList<>();
    /**
     * Events the subscribe call returned at once, while the first run was up.
     */
    static final List<IEvent> eventsAtSubscription = new ArrayList<>();
    /**
     * Binary-store work of the RUNNING application, expected to be cancelled by the first run's
     * normal shutdown.
     */
    static Operation<?> runningBinaryStore;
    /**
     * Binary-store work of the STOPPING application, which normal shutdown leaves alone.
     */
    static Operation<?> stoppingBinaryStore;
    /**
     * One thread per internal pool of the first run's executor, kept to check after shutdown that
     * both ended.
     */
    static final List<Thread> poolThreads = new CopyOnWriteArrayList<>();
    /**
     * Beans of the first run, kept so the tests can inspect them after that context has stopped.
     */
    static ApplicationActionExecutor firstRunExecutor;
    static StandInNotificationSender firstRunInbox;

    @BeforeAll
    static void runTwice() throws Exception {
        // Closing this try block calls TestServer.close, which stops the program with a normal
        // shutdown request.
        try (TestServer first = TestServer.start(dir)) {
            console = first.console();
            consoleAfterCreation = state(first, console);
            // Seven states; each application's publication URI is the state name lowercased with
            // underscores turned into hyphens, so POST_UPDATING gives "post-updating".
            for (ApplicationStateType type : List.of(STOPPED, RUNNING, STOPPING, PRE_UPDATING, UPDATING, POST_UPDATING,
                ApplicationStateType.DYNAMIC_UPDATE)) {
                G5ApplicationId id = first.createDefault(type.name().toLowerCase().replace('_', '-'))
                    .getApplicationSettings().applicationId();
                apps.put(type, id);
                // Overwrites the stored external state directly, skipping the normal transitions,
                // so the next start finds the application as a crash would leave it.
                first.bean(IApplicationExternalStateRepository.class).write(new ApplicationState(id, type),
                    new Version("ApplicationSettings", id));
            }
            stoppedWithImport = first.createDefault("imported").getApplicationSettings().applicationId();
            // Only these three states get a prepared update, the ones where start must either
            // complete or cancel it; the second test checks that none is still pending.
            for (ApplicationStateType type : List.of(UPDATING, POST_UPDATING, ApplicationStateType.DYNAMIC_UPDATE)) {
                first.prepareUpdate(apps.get(type));
            }
            // A process a crash left behind for an initialized application, and one of an import.
            G5ApplicationId stopped = apps.get(STOPPED);
            // A CREATE process still INITIALIZING, built with the stopped application's current
            // settings; the next start must remove it.
            var processes = first.bean(IApplicationInitializationProcessRepository.class);
            processes.put(ApplicationInitializationProcess.builder().setApplicationId(stopped)
                .setInitializationActionType(ApplicationInitializationActionType.CREATE)
                .setApplicationStateType(ApplicationStateType.INITIALIZING)
                .setCreateContext(ApplicationInitializationProcess.CreateContext.builder().setApplicationId(stopped)
                    .setSettings(settings(first, stopped)).build())
                .build());
            // An IMPORT process with no create context; unlike the CREATE one, start must keep it.
            processes.put(ApplicationInitializationProcess.builder().setApplicationId(stoppedWithImport)
                .setInitializationActionType(ApplicationInitializationActionType.IMPORT)
                .setApplicationStateType(ApplicationStateType.INITIALIZING).build());

            // Registered after setup, so it records only what the shutdown stops.
            first.bean(ApplicationLifecycleApi.class).addListener(stoppedAtFirstShutdown::add);
            eventsAtSubscription.addAll(first.bean(IEventsSubscriptionService.class).subscribe(subscription()).getEvents());
            runningBinaryStore = binaryStoreWork(first, apps.get(RUNNING));
            stoppingBinaryStore = binaryStoreWork(first, apps.get(STOPPING));
            firstRunInbox = first.bean(StandInNotificationSender.class);
            firstRunExecutor = first.bean(ApplicationActionExecutor.class);
            // Each task records the thread that ran it, one per pool, so both pool threads can be
            // checked for being dead after shutdown.
            firstRunExecutor.forwardRunner.execute(() -> poolThreads.add(Thread.currentThread()));
            firstRunExecutor.rollbackRunner.execute(() -> poolThreads.add(Thread.currentThread()));
        }
        // Not closed here: the last test stops it fast and stop closes it.
        server = TestServer.start(dir);
        List<G5ApplicationId> all = new ArrayList<>(apps.values());
        all.add(console);
        all.add(stoppedWithImport);
        // Settling first makes each state read reflect the start's own work on the application,
        // such as rolling back an interrupted update.
        for (G5ApplicationId id : all) {
            settle(server, id);
            afterStart.put(id, state(server, id));
        }
    }

    @AfterAll
    static void stop() {
        // Null when runTwice failed before the second start.
        if (server != null) {
            server.close();
        }
    }

    @Test
    @Order(1)
    void startKeepsStoppedApplicationsAndRunsRunningOnesAgain() {
        assertEquals(STOPPED, afterStart.get(apps.get(STOPPED)));
        assertEquals(RUNNING, afterStart.get(apps.get(RUNNING)));
        // A stop that was in progress when the first run ended is completed by the next start.
        assertEquals(STOPPED, afterStart.get(apps.get(STOPPING)));
        var activation = server.bean(ApplicationActivationStatusApi.class);
        // Every recorded application, whatever its state, must be activated; the message supplier
        // runs only on failure.
        afterStart.keySet().forEach(id -> assertTrue(activation.isActivated(id), id::toString));
    }

    @Test
    @Order(2)
    void startResolvesApplicationsLeftInTheMiddleOfAnUpdate() {
        // the repository is available: nothing to roll back
        assertEquals(STOPPED, afterStart.get(apps.get(PRE_UPDATING)));
        // rolled back; the prepared update was cancelled, so the old data stays and it is stopped
        assertEquals(STOPPED, afterStart.get(apps.get(UPDATING)));
        // the prepared update is completed
        assertEquals(STOPPED, afterStart.get(apps.get(POST_UPDATING)));
        // the pending change is cancelled and the application started again
        assertEquals(RUNNING, afterStart.get(apps.get(ApplicationStateType.DYNAMIC_UPDATE)));
        // None of the three prepared updates may still be pending, whether start completed or
        // cancelled it.
        var updater = server.bean(ApplicationProjectUpdater.class);
        for (ApplicationStateType type : List.of(UPDATING, POST_UPDATING, ApplicationStateType.DYNAMIC_UPDATE)) {
            assertFalse(updater.hasPendingChanges(apps.get(type)), type::name);
        }
    }

    @Test
    @Order(3)
    void startRemovesStaleInitializationProcessesButKeepsAnImport() {
        var processes = server.bean(IApplicationInitializationProcessRepository.class);
        // The CREATE process planted for the stopped application is gone.
        assertTrue(processes.find(apps.get(STOPPED)).isEmpty());
        assertEquals(ApplicationInitializationActionType.IMPORT,
            processes.find(stoppedWithImport).orElseThrow().getInitializationActionType());
    }

    @Test
    @Order(4)
    void firstStartCreatesTheConsoleAndTheNextRunsIt() {
        // The first start creates the console stopped; the second keeps the same id and runs it.
        assertEquals(STOPPED, consoleAfterCreation);
        assertEquals(console, server.console());
        assertEquals(RUNNING, afterStart.get(console));
    }

    @Test
    @Order(5)
    void normalShutdownStopsOnlyRunningApplicationsAndLeavesTheirStoredState() {
        // List equality demands the RUNNING application exactly once and nothing else.
        assertEquals(List.of(apps.get(RUNNING)), stoppedAtFirstShutdown);
        // Stopping the RUNNING application cancelled its binary-store work.
        assertTrue(runningBinaryStore.isCancelled());
        // a stop in progress is left to the next start
        assertFalse(stoppingBinaryStore.isFailed());
    }

    @Test
    @Order(6)
    void subscribersLearnThatTheManagerStartedAndIsStopping() {
        // The STARTED event was already in the subscription reply of the first run.
        assertTrue(eventsAtSubscription.contains(new AppManagerEvent(AppManagerEvent.AppManagerStateChangeType.STARTED)));
        List<IEvent> delivered = new ArrayList<>();
        // Collects the events of every notification the first run's sender delivered to ENDPOINT.
        firstRunInbox.delivered(ENDPOINT).forEach(n -> delivered.addAll(n.getEvents()));
        assertTrue(delivered.contains(new AppManagerEvent(AppManagerEvent.AppManagerStateChangeType.STOPPING)),
            delivered::toString);
        // An APP_STOP event is matched by comparing its string id with the RUNNING application's
        // id in string form.
        assertTrue(delivered.stream().anyMatch(e -> e instanceof ApplicationStateChangedEvent s
            && s.getEventType() == EventType.APP_STOP && s.getApplicationId().equals(apps.get(RUNNING).toString())),
            delivered::toString);
    }

    @Test
    @Order(7)
    void shutdownStopsTheInternalPools() {
        // One thread per pool was recorded; both must have ended, and the forward pool must refuse
        // new work once shut down.
        assertEquals(2, poolThreads.size());
        poolThreads.forEach(thread -> assertFalse(thread.isAlive(), thread::getName));
        assertThrows(RejectedExecutionException.class, () -> firstRunExecutor.forwardRunner.execute(() -> { }));
    }

    @Test
    @Order(8)
    void stateListenersReceiveTheStatesOfANewApplication() {
        List<String> changes = new CopyOnWriteArrayList<>();
        // Registered on the second run; both callbacks write the same "id state" form, so their
        // order can be compared in one list.
        server.bean(ApplicationStateListenerRegistry.class).addListener(new ApplicationStateListener() {
            @Override
            public void onDataStateChanged(G5ApplicationId id, ApplicationDataState state) {
                changes.add(id + " " + state);
            }

            @Override
            public void onProjectStateChanged(G5ApplicationId id, ApplicationProjectState state) {
                changes.add(id + " " + state);
            }
        });
        // Only the last two changes are compared, so any earlier changes reported during the
        // creation do not affect the check.
        G5ApplicationId id = server.createDefault("listened").getApplicationSettings().applicationId();
        // the data state first, then the project state, as the creation leaves them
        assertEquals(List.of(id + " " + ApplicationDataState.UP_TO_DATE, id + " " + ApplicationProjectState.COMPATIBLE),
            changes.subList(changes.size() - 2, changes.size()));
    }

    @Test
    @Order(9)
    void repositoryAvailableAgainResolvesOnlyUpdateStates() {
        var handler = server.bean(ApplicationLifecycleHandler.class);
        G5ApplicationId id = apps.get(STOPPED);
        // PRE_UPDATING resolves to STOPPED, POST_UPDATING with no prepared update becomes
        // UPDATE_ERROR, and RUNNING stays as it is.
        write(id, PRE_UPDATING);
        handler.onRepositoryAvailable(id);
        assertEquals(STOPPED, state(server, id));
        // nothing prepared, so the update cannot be completed
        write(id, POST_UPDATING);
        handler.onRepositoryAvailable(id);
        assertEquals(UPDATE_ERROR, state(server, id));
        // other states are left alone
        handler.onRepositoryAvailable(apps.get(RUNNING));
        assertEquals(RUNNING, state(server, apps.get(RUNNING)));
        // A freshly random id has no stored state, so the handler throws the
        // repository-unavailable exception.
        assertThrows(ApplicationExternalRepositoryUnavailableException.class,
            () -> handler.onRepositoryAvailable(new G5ApplicationId(CryptoUtils.generateSecureRandomBytes())));
    }

    @Test
    @Order(10)
    void fastShutdownAlsoForcesStopsInProgress() {
        // Thread-safe list of the ids that the fast shutdown stops.
        List<G5ApplicationId> stopped = new CopyOnWriteArrayList<>();
        server.bean(ApplicationLifecycleApi.class).addListener(stopped::add);
        G5ApplicationId stopping = apps.get(STOPPING);
        // Puts the application back into a stop in progress; unlike the normal shutdown in the
        // fifth test, a fast one must cancel its work.
        write(stopping, STOPPING);
        Operation<?> stoppingWork = binaryStoreWork(server, stopping);
        // The PRE_UPDATING application is stopped after start, so its work must not be failed.
        Operation<?> stoppedWork = binaryStoreWork(server, apps.get(PRE_UPDATING));
        server.server.stop(ShutdownRequest.fast("test"));
        assertTrue(stoppingWork.isCancelled());
        assertFalse(stoppedWork.isFailed());
        // A set ignores order and repeats; the expected ids are the three applications the second
        // start left running.
        assertEquals(Set.of(console, apps.get(RUNNING), apps.get(ApplicationStateType.DYNAMIC_UPDATE)),
            Set.copyOf(stopped));
    }

    private static SubscriptionRequest subscription() {
        return new SubscriptionRequest() {
            @Override
            public boolean shouldValidate() {
                // Asks the service to validate the request before subscribing.
                return true;
            }

            @Override
            public String getEndpoint() {
                return ENDPOINT;
            }
        };
    }

    /** Work of the application's binary store, which its stop actions cancel; it ends by itself in 2 s. */
    private static Operation<?> binaryStoreWork(TestServer s, G5ApplicationId id) {
        // The id is built from the application's serialized id, the same key settle passes to
        // getOperations.
        return s.bean(OperationManager.class).submit(OperationBuilder.of(context -> {
            try {
                // Lasts 2 s unless cancelled; an interrupt ends it early and it returns null
                // either way.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching the exception cleared.
                Thread.currentThread().interrupt();
            }
            return null;
        }).setId(id.serializeToString() + "-binary-store").setTitle("binary store").setCancellable(true).build());
    }

    private static ApplicationSettings settings(TestServer s, G5ApplicationId id) {
        // orElseThrow fails the caller when the application is unknown.
        return s.bean(ApplicationReadApi.class).findStatefulSettings(id).orElseThrow().getSettings();
    }

    private static ApplicationStateType state(TestServer s, G5ApplicationId id) {
        return s.bean(ApplicationReadApi.class).findStatefulSettings(id).orElseThrow().getState();
    }

    private static void write(G5ApplicationId id, ApplicationStateType type) {
        // Writes through the second run's repository, so it needs server to be started.
        server.bean(IApplicationExternalStateRepository.class).write(new ApplicationState(id, type),
            new Version("ApplicationSettings", id));
    }

    /** Waits until the operations the start submitted for the application have ended. */
    private static void settle(TestServer s, G5ApplicationId id) throws InterruptedException {
        var operations = s.bean(OperationManager.class);
        // True once every operation under the application's key has completed; an empty stream
        // counts as done.
        BooleanSupplier done = () -> operations.getOperations(id.serializeToString()).allMatch(Operation::isCompleted);
        // At most 1500 polls of 20 ms, about 30 s; at the limit it returns quietly and the
        // assertions decide.
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
    }
}
