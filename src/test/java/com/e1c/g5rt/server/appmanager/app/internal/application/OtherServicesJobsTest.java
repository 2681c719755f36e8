/*
 * Runs one TestServer, with a default application ("others") created in @BeforeAll, and exercises
 * the services reached through its beans: event subscriptions, running requests, project info,
 * long operations and statistics. Notifications are read back from the notification sender bean,
 * which records what it delivered to each endpoint, and await polls it until delivery happens.
 * Project info is fed by writing a ZIP archive into the temporary storage and passing that token's
 * string. Several tests create more applications on the shared server, so the checks filter by
 * application id or operation id rather than counting everything.
 */
package com.e1c.g5rt.server.appmanager.app.internal.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.chassis.app.instance.api.IInstance;
import com.e1c.g5rt.app.manager.domain.application.ApplicationDataState;
import com.e1c.g5rt.app.manager.domain.application.ApplicationState;
import com.e1c.g5rt.app.manager.domain.application.ApplicationStateType;
import com.e1c.g5rt.app.manager.domain.application.ApplicationsInstance;
import com.e1c.g5rt.app.manager.domain.application.Version;
import com.e1c.g5rt.app.manager.domain.application.read.ProjectInfo;
import com.e1c.g5rt.app.manager.domain.application.subscriptions.ApplicationStateChangedEvent;
import com.e1c.g5rt.app.manager.domain.application.subscriptions.Notification;
import com.e1c.g5rt.app.manager.domain.application.subscriptions.SubscriptionInfo;
import com.e1c.g5rt.appengine.application.server.rapi.RequestInfo.RequestType;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationNotFoundException;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationOperationException;
import com.e1c.g5rt.server.appmanager.app.api.application.ArchiveDownloadException;
import com.e1c.g5rt.server.appmanager.app.api.application.G5RequestInfo;
import com.e1c.g5rt.server.appmanager.app.api.application.G5RequestNotFoundException;
import com.e1c.g5rt.server.appmanager.app.api.application.IEventsSubscriptionService;
import com.e1c.g5rt.server.appmanager.app.api.application.IG5RequestsManager;
import com.e1c.g5rt.server.appmanager.app.api.application.SubscriptionRequest;
import com.e1c.g5rt.server.appmanager.app.api.application.SubscriptionValidationException;
import com.e1c.g5rt.server.appmanager.app.api.application.pult.PultCategory;
import com.e1c.g5rt.server.appmanager.app.api.application.pult.PultOsType;
import com.e1c.g5rt.server.appmanager.app.api.application.pult.PultStatisticsReport;
import com.e1c.g5rt.server.appmanager.app.api.application.pult.PultStatisticsService;
import com.e1c.g5rt.server.appmanager.app.api.application.pult.PultStatisticsSnapshot;
import com.e1c.g5rt.server.appmanager.app.api.application.pult.PultSystemInfo;
import com.e1c.g5rt.server.appmanager.app.internal.operations.LongOperationsService;
import com.e1c.g5rt.server.appmanager.app.internal.projectinfo.ProjectInfoService;
import com.e1c.g5rt.server.appmanager.repo.external.api.IApplicationExternalStateRepository;
import com.e1c.g5rt.server.operations.LongOperation;
import com.e1c.g5rt.server.operations.LongOperationBuilder;
import com.e1c.g5rt.server.operations.LongOperationManager;
import com.e1c.g5rt.standin.appapi.StandInNotificationSender;
import com.e1c.g5rt.standin.runtime.requests.RunningRequests;
import com.e1c.g5rt.tempstorage.app.api.ITempStorage;
import com.e1c.g5rt.tempstorage.app.api.TempFileToken;
import com.e1c.g5rt.tempstorage.app.api.TempFileTokenRequest;
import com.e1c.g5rt.utils.crypto.CryptoUtils;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.threeten.bp.Instant;

/** Subscriptions, running requests, long operations, project info and statistics (jobs J50-J54). */
class OtherServicesJobsTest {

    @TempDir
    static Path dir;
    static TestServer server;
    /**
     * Id of the application created at start; the request and statistics tests work on it.
     */
    static G5ApplicationId app;
    /**
     * Random bytes give an id that is never registered, so lookups on it fail with
     * ApplicationNotFoundException.
     */
    static final G5ApplicationId UNKNOWN = new G5ApplicationId(CryptoUtils.generateSecureRandomBytes());
    /**
     * Snapshot and report data must have exactly these categories as keys.
     */
    static final Set<PultCategory> KEPT = Set.of(PultCategory.COMMON, PultCategory.INTEGRATION_BUS);

    @BeforeAll
    static void start() {
        server = TestServer.start(dir);
        app = server.createDefault("others").getApplicationSettings().applicationId();
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    @Test
    void subscriberGetsStateChangesUntilItUnsubscribes() {
        IEventsSubscriptionService service = server.bean(IEventsSubscriptionService.class);
        StandInNotificationSender sender = server.bean(StandInNotificationSender.class);
        // Two subscribers let the test tell "not delivered" apart from "not yet delivered": once
        // the second one has received an event, the first one's empty list is conclusive.
        Notification first = service.subscribe(request("http://localhost/first", true));
        Notification second = service.subscribe(request("http://localhost/second", true));
        // The subscribe call returns the pending events at once, without waiting for a change.
        assertFalse(first.getEvents().isEmpty(), "the pending events come with the subscription");
        assertTrue(service.listSubscriptions().contains(new SubscriptionInfo(first.getSubscriptionId(),
            "http://localhost/first")));

        G5ApplicationId created = server.createDefault("subscribed").getApplicationSettings().applicationId();
        // Delivery is asynchronous, so the test polls until the creation event has arrived.
        await(() -> !eventsOf(sender.delivered("http://localhost/first"), created).isEmpty());
        ApplicationStateChangedEvent event = eventsOf(sender.delivered("http://localhost/first"), created).get(0);
        assertEquals(List.of("subscribed", ApplicationDataState.UP_TO_DATE), List.of(event.getPublicationUri(),
            event.getDataState()));
        // Each delivered notification carries the id of the subscription it was sent for.
        assertEquals(first.getSubscriptionId(), sender.delivered("http://localhost/first").get(0).getSubscriptionId());

        service.unsubscribe(first.getSubscriptionId());
        assertTrue(service.listSubscriptions().stream()
            .noneMatch(s -> s.subscriptionId().equals(first.getSubscriptionId())));
        G5ApplicationId later = server.createDefault("unsubscribed").getApplicationSettings().applicationId();
        await(() -> !eventsOf(sender.delivered("http://localhost/second"), later).isEmpty());
        // After unsubscribing, the first endpoint gets nothing for the later application, even
        // though the second endpoint got its event.
        assertEquals(List.of(), eventsOf(sender.delivered("http://localhost/first"), later));
        // Removed so that the subscriptions do not carry over into other tests on the shared
        // server.
        service.unsubscribe(second.getSubscriptionId());
    }

    @Test
    void invalidEndpointFailsValidationUnlessValidationIsOff() {
        IEventsSubscriptionService service = server.bean(IEventsSubscriptionService.class);
        // A relative count, since other tests may leave subscriptions registered.
        int before = service.listSubscriptions().size();
        var e = assertThrows(SubscriptionValidationException.class,
            () -> service.subscribe(request("ftp://localhost/x", true)));
        assertEquals("Not an http(s) URL: ftp://localhost/x", e.getMessage());
        // A failed validation registers nothing.
        assertEquals(before, service.listSubscriptions().size());

        // The same non-http endpoint is accepted when the request asks for no validation.
        Notification unchecked = service.subscribe(request("ftp://localhost/x", false));
        assertEquals(before + 1, service.listSubscriptions().size());
        service.unsubscribe(unchecked.getSubscriptionId());
    }

    @Test
    void listsAndInterruptsRunningRequests() {
        IG5RequestsManager manager = server.bean(IG5RequestsManager.class);
        // Registers a running request directly for the application, so that the manager has
        // exactly one to list.
        server.bean(RunningRequests.class).begin(app, "session-1", RequestType.BACKGROUND_JOB, "Report", "admin",
            "browser");
        List<G5RequestInfo> requests = manager.listRequests(app);
        assertEquals(1, requests.size());
        G5RequestInfo request = requests.get(0);
        assertEquals(List.of("BACKGROUND_JOB", "Report", "session-1", "admin", "browser"), List.of(
            request.requestType(), request.description(), request.sessionId(), request.userName(),
            request.clientInfo()));

        // Interrupting removes the request, so a second interrupt of the same id finds nothing.
        manager.interruptRequest(app, request.requestId());
        assertEquals(List.of(), manager.listRequests(app));
        assertThrows(G5RequestNotFoundException.class, () -> manager.interruptRequest(app, request.requestId()));
    }

    @Test
    void requestsOfAnUnknownApplicationAreNotFound() {
        IG5RequestsManager manager = server.bean(IG5RequestsManager.class);
        assertThrows(ApplicationNotFoundException.class, () -> manager.listRequests(UNKNOWN));
        assertThrows(ApplicationNotFoundException.class, () -> manager.interruptRequest(UNKNOWN, "request"));
    }

    @Test
    void readsProjectInfoFromAnUploadedArchiveAndCleansUp() throws Exception {
        // The descriptor's "kind" of "LIBRARY" is expected back as "Library" in the values.
        LongOperation<ProjectInfo> operation = server.bean(ProjectInfoService.class).getProjectInfo(upload(
            "{\"name\":\"Shop\",\"synonym\":\"The shop\",\"vendor\":\"Acme\",\"version\":\"1.2\",\"description\":"
                + "\"Sells\",\"kind\":\"LIBRARY\",\"platformVersion\":\"8.0\",\"language\":\"en\"}"));
        assertEquals(List.of("Shop", "The shop", "Acme", "1.2", "Sells", "Library", "8.0", "en"),
            operation.getResult().block().values());
        // After reading, the extracted project must not be left in the instance's sources
        // directory.
        Path sources = new ApplicationsInstance(server.bean(IInstance.class).getDataDirectory())
            .getInstanceApplicationSourcesDir();
        try (var left = Files.list(sources)) {
            assertEquals(0, left.count(), "the extracted source is deleted");
        }

        // No archive is stored under this token. The call still returns an operation, and the
        // failure only shows when its result is awaited.
        var failed = server.bean(ProjectInfoService.class).getProjectInfo("no-such-token");
        assertThrows(ArchiveDownloadException.class, () -> failed.getResult().block());
    }

    @Test
    void findsLongOperationsOfTheAcceptedTypesOnly() throws Exception {
        LongOperationsService service = server.bean(LongOperationsService.class);
        // An empty descriptor is enough for the operation to complete.
        LongOperation<ProjectInfo> operation = server.bean(ProjectInfoService.class).getProjectInfo(upload("{}"));
        operation.getResult().block();
        String id = operation.getId();
        assertEquals(true, service.isOperationCompleted(id, "project-info").orElseThrow());
        assertSame(operation, service.findOperation(id, "project-info").orElseThrow());
        // Every requested id gets a key: the known one maps to its operation and the unknown one
        // maps to null.
        var found = service.findOperations(List.of(id, "missing"), "project-info");
        assertSame(operation, found.get(id));
        assertTrue(found.containsKey("missing") && found.get("missing") == null);
        assertTrue(service.getAllOperations().contains(operation));

        // Statistics collection is a long operation of type "applications".
        var statistics = server.bean(PultStatisticsService.class).collectBusinessStatistics(app, Instant.EPOCH,
            Instant.now());
        statistics.getResult().block();
        String statisticsId = ((LongOperation<?>) statistics).getId();
        assertSame(statistics, service.findOperation(statisticsId, "applications").orElseThrow());
        // An id that exists but under another type is not found.
        assertTrue(service.findOperation(id, "applications").isEmpty(), "a known operation of another type");
    }

    @Test
    void operationsOfOtherTypesAreNotExposed() {
        LongOperationsService service = server.bean(LongOperationsService.class);
        LongOperationManager manager = server.bean(LongOperationManager.class);
        // Operations other server services keep in the shared manager: one of another type, one of none.
        String backup = manager.startOperation(LongOperationBuilder.create(c -> "done").type("backups").build()).getId();
        String untyped = manager.startOperation(LongOperationBuilder.create(c -> "done").build()).getId();
        assertTrue(manager.findOperation(backup, "backups").isPresent() && manager.findOperation(untyped, null)
            .isPresent());

        assertTrue(service.isOperationCompleted(backup, "backups").isEmpty());
        assertTrue(service.findOperation(backup, "backups").isEmpty());
        assertTrue(service.findOperation(untyped, null).isEmpty());
        var found = service.findOperations(List.of(backup, untyped), "backups");
        // Filtered ids are still keys in the result, each with a null value.
        assertEquals(Set.of(backup, untyped), found.keySet());
        assertTrue(found.values().stream().allMatch(Objects::isNull));
        // A null id list is rejected rather than treated as empty.
        assertThrows(IllegalArgumentException.class, () -> service.findOperations(null, "project-info"));
    }

    @Test
    void collectsStatisticsOfTheKeptCategoriesAndSystemInfo() {
        PultStatisticsService collector = server.bean(PultStatisticsService.class);
        PultStatisticsSnapshot snapshot = collector.getPultStatistics(app);
        // Only the kept categories appear in the snapshot.
        assertEquals(KEPT, snapshot.values().keySet());
        assertTrue(snapshot.values().get(PultCategory.COMMON).get("sourceFiles").signum() > 0);
        assertFalse(snapshot.start().isAfter(snapshot.end()));

        Instant start = Instant.ofEpochSecond(1000);
        Instant end = Instant.ofEpochSecond(2000);
        // The report echoes the requested window of 1000 to 2000 epoch seconds.
        PultStatisticsReport report = collector.collectBusinessStatistics(app, start, end).getResult().block();
        assertEquals(List.of(start, end), List.of(report.start(), report.end()));
        // Nothing changed between the two reads, so the report's COMMON data equals the
        // snapshot's.
        assertEquals(snapshot.values().get(PultCategory.COMMON), report.data().get(PultCategory.COMMON));
        assertEquals(KEPT, report.data().keySet());

        PultSystemInfo info = collector.getSystemInfo();
        assertEquals(Runtime.getRuntime().availableProcessors(), info.processors());
        // maxMemory is in bytes; dividing by 1024*1024 and truncating gives megabytes, e.g.
        // 536870912 bytes → 512.
        assertEquals((int) (Runtime.getRuntime().maxMemory() / (1024 * 1024)), info.maxMemoryMb());
        // 64-bit is taken from os.arch containing "64", e.g. "amd64".
        assertEquals(System.getProperty("os.arch").contains("64"), info.is64bit());
        // The collector reports LINUX, so this assertion expects a Linux host.
        assertEquals(PultOsType.LINUX, info.osType());
    }

    @Test
    void statisticsNeedAKnownApplicationInAStateThatAllowsThem() {
        PultStatisticsService collector = server.bean(PultStatisticsService.class);
        assertThrows(ApplicationNotFoundException.class, () -> collector.getPultStatistics(UNKNOWN));
        G5ApplicationId failed = server.createDefault("failed").getApplicationSettings().applicationId();
        // Puts the application into UPDATE_ERROR by writing the state directly, skipping any real
        // update.
        server.bean(IApplicationExternalStateRepository.class).write(new ApplicationState(failed,
            ApplicationStateType.UPDATE_ERROR), new Version("ApplicationSettings", failed));
        assertThrows(ApplicationOperationException.class, () -> collector.getPultStatistics(failed));
        // An operation is still returned for a disallowed state; the ApplicationOperationException
        // only comes from awaiting its result.
        var operation = collector.collectBusinessStatistics(failed, Instant.EPOCH, Instant.now());
        assertThrows(ApplicationOperationException.class, () -> operation.getResult().block());
    }

    /**
     * Builds a SubscriptionRequest that only answers the endpoint and whether to validate it.
     */
    private static SubscriptionRequest request(String endpoint, boolean validate) {
        return new SubscriptionRequest() {
            @Override
            public boolean shouldValidate() {
                return validate;
            }

            @Override
            public String getEndpoint() {
                return endpoint;
            }
        };
    }

    /**
     * Flattens all delivered notifications into their events and keeps the state-changed events of
     * one application. The id is compared through toString, because that is the form in which the
     * event holds it.
     */
    private static List<ApplicationStateChangedEvent> eventsOf(List<Notification> notifications, G5ApplicationId id) {
        return notifications.stream().flatMap(n -> n.getEvents().stream())
            .filter(e -> e instanceof ApplicationStateChangedEvent c && c.getApplicationId().equals(id.toString()))
            .map(ApplicationStateChangedEvent.class::cast).toList();
    }

    /**
     * Polls the condition every 20 ms. assertTrue fails the test once the 10-second deadline has
     * passed, and an interrupt becomes an AssertionError.
     */
    private static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A ZIP archive of a project folder with the descriptor, written to the temporary storage. */
    private static String upload(String descriptor) throws Exception {
        ITempStorage storage = server.bean(ITempStorage.class);
        TempFileToken token = storage.requestToken(TempFileTokenRequest.builder().setFileName("project.zip").build());
        // Resources close in reverse order, so the ZIP stream is finished before the storage write
        // stream closes; the token is returned only after both are closed.
        try (OutputStream out = storage.getWriteStream(token); ZipOutputStream zip = new ZipOutputStream(out)) {
            // A descriptor at the archive root and one source file under src make up a minimal
            // project folder.
            zip.putNextEntry(new ZipEntry("project.json"));
            zip.write(descriptor.getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("src/Main.txt"));
            zip.write("main".getBytes(StandardCharsets.UTF_8));
        }
        // The token's string form is what getProjectInfo takes as input.
        return token.toString();
    }
}
