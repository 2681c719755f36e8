/*
 * Drives the event-log jobs of the application service end to end against a started test server.
 * One application with five imported events is built once and shared by the query tests. Each job
 * test creates its own application, imports events written as a JSON file, runs the job and blocks
 * on its result, then compares id lists read back newest first. Refusals are tested by writing
 * application states straight into the external state repository. All event times are offsets of
 * one instant fixed when the class loads.
 */
package com.e1c.g5rt.server.appmanager.app.internal.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.g5rt.app.manager.domain.application.ApplicationState;
import com.e1c.g5rt.app.manager.domain.application.ApplicationStateType;
import com.e1c.g5rt.app.manager.domain.application.Version;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationEvent;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationNotFoundException;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationOperationException;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationRequest;
import com.e1c.g5rt.server.appmanager.app.api.application.ArchiveUploadException;
import com.e1c.g5rt.server.appmanager.app.api.application.EventLogApi;
import com.e1c.g5rt.server.appmanager.app.api.application.EventLogSettings;
import com.e1c.g5rt.server.appmanager.app.api.application.IEventLogMaintenanceService;
import com.e1c.g5rt.server.appmanager.repo.external.api.IApplicationExternalStateRepository;
import com.e1c.g5rt.server.operations.OperationException;
import com.e1c.g5rt.server.service.eventlog.EventLogService;
import com.e1c.g5rt.server.service.eventlog.EventLogSource;
import com.e1c.g5rt.tempstorage.app.api.ITempStorage;
import com.e1c.g5rt.utils.crypto.CryptoUtils;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.util.concurrent.Uninterruptibles;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.threeten.bp.Instant;
import org.threeten.bp.temporal.ChronoUnit;

/**
 * The jobs on an application's event log (querying, shrink settings, shrink, trim, export, cancel), through the
 * running program on applications whose events are imported into their logs.
 */
class ApplicationEventLogJobsTest {

    /**
     * Shared mapper: it writes the import files and reads the JSON entries of exported archives.
     */
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Every event time is derived from this one instant, so a value from hoursAgo or daysAgo in an
     * assertion is the same instant that was written into the import file. Truncating to seconds
     * keeps the written string free of a fraction.
     */
    private static final Instant NOW = Instant.now().truncatedTo(ChronoUnit.SECONDS);

    /**
     * Static so one directory serves the whole class: it holds the server's data and the
     * per-application import files named after each uri.
     */
    @TempDir
    static Path dir;

    static TestServer server;
    static EventLogApi query;
    static IEventLogMaintenanceService service;
    /**
     * Built once in start and only read afterwards; the cancel test uses it as the other
     * application whose cancel must not touch anything.
     */
    static G5ApplicationId queried;

    @BeforeAll
    static void start() throws IOException {
        server = TestServer.start(dir);
        query = server.bean(EventLogApi.class);
        service = server.bean(IEventLogMaintenanceService.class);
        // Five events one hour apart, e1 oldest and e5 newest. Only e2 and e4 carry an _ErrorId,
        // and four of them mention "disk" in name or description for the search test.
        queried = withEvents("queried",
            event("e1", "INFORMATION", "START_OPERATION", "Backup", hoursAgo(5), "Description", "begins on disk C"),
            event("e2", "ERROR", "EVENT", "Backup", hoursAgo(4), "Description", "Disk full", "_ErrorId", "2024.ABCDE"),
            event("e3", "WARNING", "EVENT", "DiskCheck", hoursAgo(3)),
            event("e4", "ERROR", "END_OPERATION", "Backup", hoursAgo(2), "Description", "disk gone",
                "_ErrorId", "2024.FFFFF"),
            event("e5", "INFORMATION", "EVENT", "Login", hoursAgo(1), "Description", "user signed in"));
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    @Test
    void findsEventsNewestFirstPagingAfterAndBeforeAnId() {
        // Results come newest first. Paging after e4 (before false) gives the two next older ones,
        // e3 and e2. Paging before e2 gives its two nearest newer ones, still newest first: e4,
        // e3. An id that is not in the log yields an empty page in either direction.
        assertEquals(List.of("e5", "e4"), find(2, null, null, null, null, List.of(), List.of(), null));
        assertEquals(List.of("e3", "e2"), find(2, "e4", false, null, null, List.of(), List.of(), null));
        assertEquals(List.of("e4", "e3"), find(2, "e2", true, null, null, List.of(), List.of(), null));
        assertEquals(List.of(), find(2, "unknown", false, null, null, List.of(), List.of(), null));
        assertEquals(List.of(), find(2, "unknown", true, null, null, List.of(), List.of(), null));
        ApplicationEvent first = query.findEvents(queried, 1, null, null, null, null, List.of(), List.of(), null)
            .get(0);
        // The description field is taken from the Description property, and the property map is
        // returned alongside it.
        assertEquals(new ApplicationEvent("e5", "INFORMATION", hoursAgo(1), "Login", "EVENT", "user signed in",
            Map.of("Description", "user signed in")), first);
    }

    @Test
    void filtersByTimeRangeImportanceAndType() {
        // Both bounds are inclusive: from four hours ago to two hours ago keeps e2 at 4h and e4 at
        // 2h as well as e3.
        assertEquals(List.of("e4", "e3", "e2"),
            find(10, null, null, hoursAgo(4), hoursAgo(2), List.of(), List.of(), null));
        // With only an upper bound, everything up to three hours ago matches: e3 (3h), e2 and e1.
        assertEquals(List.of("e3", "e2", "e1"), find(10, null, null, null, hoursAgo(3), List.of(), List.of(), null));
        // Several importance values combine as alternatives: INFORMATION or WARNING picks e5, e3
        // and e1.
        assertEquals(List.of("e5", "e3", "e1"),
            find(10, null, null, null, null, List.of("INFORMATION", "WARNING"), List.of(), null));
        assertEquals(List.of("e4", "e2"), find(10, null, null, null, null, List.of(), List.of("ERROR"), null));
        // Operation boundary types: e1 starts and e4 ends the Backup operation.
        assertEquals(List.of("e4", "e1"),
            find(10, null, null, null, null, List.of(), List.of("START_OPERATION", "END_OPERATION"), null));
        assertEquals(List.of("e2"), find(10, null, null, null, null, List.of("ERROR"), List.of("INFORMATION"), null));
        // An unknown type name filters nothing, so all five events come back, while an unknown
        // importance name below is rejected.
        assertEquals(5, find(10, null, null, null, null, List.of(), List.of("NO_SUCH_TYPE"), null).size());
        assertThrows(IllegalArgumentException.class,
            () -> find(10, null, null, null, null, List.of("NO_SUCH_IMPORTANCE"), List.of(), null));
    }

    @Test
    void searchesTextInNameAndDescriptionOrLooksUpAnErrorId() {
        // Text search ignores case and looks in the name and the description: e1 to e4 all match
        // "DISK", and a count of 3 keeps the newest three.
        assertEquals(List.of("e4", "e3", "e2"), find(3, null, null, null, null, List.of(), List.of(), "DISK"));
        assertEquals(List.of("e3", "e2", "e1"), find(10, "e4", false, null, null, List.of(), List.of(), "disk"));
        // Paging before e1 with a count of 2 returns the two nearest newer matches, e2 and e3,
        // newest first.
        assertEquals(List.of("e3", "e2"), find(2, "e1", true, null, null, List.of(), List.of(), "disk"));
        assertEquals(List.of(), find(10, null, null, null, null, List.of(), List.of(), "nothing like it"));
        // A search text containing an error id finds the event carrying that _ErrorId. Case is
        // ignored here too, so the lowercase id still finds e2. Paging older than e5 still
        // applies.
        assertEquals(List.of("e2"), find(10, "e5", false, null, null, List.of(), List.of(), "error 2024.abcde here"));
        // An error id that no event carries gives nothing.
        assertEquals(List.of(), find(10, null, null, null, null, List.of(), List.of(), "1999.00000"));
    }

    @Test
    void setsAndReadsShrinkSettingsUnderTheStoredVersion() {
        G5ApplicationId id = server.createDefault("settings").getApplicationSettings().applicationId();
        // A new application has no stored rules.
        assertEquals(List.of(), service.getShrinkSettings(id));
        // With nothing stored, each read produces a different version, so a caller cannot pin one.
        assertNotEquals(service.getEventLogVersion(id), service.getEventLogVersion(id));

        // A null version writes the first settings: ERROR events kept 30 days, and any importance
        // kept 90 days with a size limit of 10.
        service.setShrinkSettings(id, null, List.of(rule("ERROR", 30, null), rule(null, 90, 10L)))
            .getResult().block();

        assertEquals(List.of("ERROR/30/null", "null/90/10"),
            service.getShrinkSettings(id).stream().map(ApplicationEventLogJobsTest::text).toList());
        Version version = service.getEventLogVersion(id);
        // Once settings are stored, the version is stable between reads.
        assertEquals(version, service.getEventLogVersion(id));
        // A version built here for the same kind and id is not the stored one, so the write is
        // refused.
        assertThrows(ApplicationOperationException.class, () -> service.setShrinkSettings(id,
            new Version("EventlogShrinkSettings", id), List.of()).getResult().block());
        // Writing with the version just read replaces the whole rule list and moves the version
        // on.
        service.setShrinkSettings(id, version, List.of(rule("WARNING", 7, null))).getResult().block();
        assertEquals(List.of("WARNING/7/null"),
            service.getShrinkSettings(id).stream().map(ApplicationEventLogJobsTest::text).toList());
        assertNotEquals(version, service.getEventLogVersion(id));
    }

    @Test
    void shrinkSettingsFollowTheApplicationState() {
        G5ApplicationId id = server.createDefault("broken-settings").getApplicationSettings().applicationId();
        // In UPDATE_ERROR, reads quietly return no rules but writes are refused. In REGISTERED,
        // even the read throws.
        setState(id, ApplicationStateType.UPDATE_ERROR);
        assertEquals(List.of(), service.getShrinkSettings(id));
        assertThrows(ApplicationOperationException.class,
            () -> service.setShrinkSettings(id, null, List.of(rule(null, 1, null))).getResult().block());
        setState(id, ApplicationStateType.REGISTERED);
        assertThrows(ApplicationOperationException.class, () -> service.getShrinkSettings(id));

        // Random id bytes name no existing application, so both calls report it as not found.
        G5ApplicationId unknown = new G5ApplicationId(CryptoUtils.generateSecureRandomBytes());
        assertThrows(ApplicationNotFoundException.class, () -> service.getShrinkSettings(unknown));
        assertThrows(ApplicationNotFoundException.class, () -> service.getEventLogVersion(unknown));
    }

    @Test
    void shrinksTheEventLogByTheDefaultThenTheStoredRules() throws IOException {
        // Ages chosen around the default retention: 100 days, two at 10 days with different
        // importance, and one at 1 hour.
        G5ApplicationId id = withEvents("shrunk",
            event("ancient", "ERROR", "EVENT", "Old", daysAgo(100)),
            event("old-info", "INFORMATION", "EVENT", "Old", daysAgo(10)),
            event("old-error", "ERROR", "EVENT", "Old", daysAgo(10)),
            event("new-info", "INFORMATION", "EVENT", "New", hoursAgo(1)));

        // Without stored rules, a shrink applies the default, which drops the 100-day event but
        // keeps both 10-day ones.
        service.shrinkEventLog(id, null).getResult().block();
        assertEquals(List.of("new-info", "old-error", "old-info"), all(id));

        service.setShrinkSettings(id, null, List.of(rule("INFORMATION", 5, null))).getResult().block();
        // A version that is not the stored one refuses the shrink before anything is removed, as
        // the unchanged count of 3 shows.
        assertThrows(ApplicationOperationException.class,
            () -> service.shrinkEventLog(id, new Version("EventlogShrinkSettings", id)).getResult().block());
        assertEquals(3, all(id).size());
        // With the current version, the INFORMATION rule of 5 days removes old-info at 10 days.
        // old-error survives because the rule covers INFORMATION only.
        service.shrinkEventLog(id, service.getEventLogVersion(id)).getResult().block();
        assertEquals(List.of("new-info", "old-error"), all(id));

        // In UPDATE_ERROR the shrink is refused even with the current version.
        setState(id, ApplicationStateType.UPDATE_ERROR);
        assertThrows(ApplicationOperationException.class,
            () -> service.shrinkEventLog(id, service.getEventLogVersion(id)).getResult().block());
    }

    @Test
    void trimsTheEventsOfDaysBeforeTheCutoff() throws IOException {
        G5ApplicationId id = withEvents("trimmed",
            event("ten", "INFORMATION", "EVENT", "A", daysAgo(10)),
            event("three", "INFORMATION", "EVENT", "A", daysAgo(3)),
            event("now", "INFORMATION", "EVENT", "A", NOW));

        // A cutoff of 5 days removes the 10-day event and keeps the 3-day one and the one at NOW.
        service.trimEventLog(id, 5).getResult().block();
        assertEquals(List.of("now", "three"), all(id));

        setState(id, ApplicationStateType.UPDATE_ERROR);
        // The refused trim, even with a cutoff of 0, leaves both remaining events in place.
        assertThrows(ApplicationOperationException.class, () -> service.trimEventLog(id, 0).getResult().block());
        assertEquals(2, all(id).size());
    }

    @Test
    void exportsOneJsonEntryPerUtcDayThenTheArchiveInfo() throws IOException {
        // The range set below runs from 10:00 on the first day to 12:00 on the third, so "before"
        // at 09:00 and "after" at 13:00 fall outside it, while each of the three days keeps one
        // event.
        G5ApplicationId id = withEvents("exported",
            event("before", "INFORMATION", "EVENT", "A", Instant.parse("2024-03-01T09:00:00Z")),
            event("day1", "INFORMATION", "EVENT", "A", Instant.parse("2024-03-01T11:00:00Z")),
            event("day2", "ERROR", "EVENT", "B", Instant.parse("2024-03-02T08:00:00Z")),
            event("day3", "WARNING", "EVENT", "C", Instant.parse("2024-03-03T10:00:00Z")),
            event("after", "ERROR", "EVENT", "D", Instant.parse("2024-03-03T13:00:00Z")));

        Map<String, String> archive = export(id, Instant.parse("2024-03-01T10:00:00Z"),
            Instant.parse("2024-03-03T12:00:00Z"));

        // One entry per UTC day in range, named year-month-day, in date order, followed by
        // archive_info.json. The order is checked because export keeps the zip's entry order.
        assertEquals(List.of("20240301.json", "20240302.json", "20240303.json", "archive_info.json"),
            List.copyOf(archive.keySet()));
        assertEquals(List.of("day1"), ids(archive.get("20240301.json")));
        assertEquals(List.of("day2"), ids(archive.get("20240302.json")));
        assertEquals(List.of("day3"), ids(archive.get("20240303.json")));
        assertEquals(1, JSON.readTree(archive.get("archive_info.json")).get("version").asInt());
    }

    @Test
    void exportsTheSelectedSourcesFromTheFirstEventAndRefusesWhatItCannotExport() throws IOException {
        G5ApplicationId id = withEvents("selected",
            event("info", "INFORMATION", "EVENT", "A", hoursAgo(30)),
            event("error", "ERROR", "EVENT", "B", hoursAgo(2)));
        // Selects the events whose _Importance is ERROR. With no range, the export starts from the
        // first event.
        Map<String, String> archive = export(id, null, null, "_Importance", "ERROR");
        List<String> exported = new ArrayList<>();
        for (Map.Entry<String, String> entry : archive.entrySet()) {
            if (!entry.getKey().equals("archive_info.json")) {
                exported.addAll(ids(entry.getValue()));
            }
        }
        assertEquals(List.of("error"), exported);
        // Although only the error event is exported, the span from the info event 30 hours back
        // still produces a file for each day, plus archive_info.json, so at least three entries.
        assertTrue(archive.size() >= 3, archive.keySet().toString());

        // A range whose start lies after its end is refused, and so is an application whose log
        // holds no events.
        assertThrows(ArchiveUploadException.class, () -> export(id, hoursAgo(1), hoursAgo(2)));
        G5ApplicationId empty = server.createDefault("empty-log").getApplicationSettings().applicationId();
        assertThrows(ArchiveUploadException.class, () -> export(empty, null, null));
        setState(id, ApplicationStateType.REGISTERED);
        assertThrows(ApplicationOperationException.class, () -> export(id, null, null));
    }

    @Test
    void cancelsTheWaitingEventLogOperationsOfTheApplicationOnly() throws IOException {
        G5ApplicationId id = withEvents("cancelled", event("old", "INFORMATION", "EVENT", "A", daysAgo(100)));
        CountDownLatch release = new CountDownLatch(1);
        // The holder keeps the group until released, even when cancelled, so the shrink behind it
        // is cancelled while it still waits.
        var holder = server.bean(ApplicationEventLogService.class).submitOperation(id, ctx -> {
            // Waits without reacting to interrupts, so cancelling the holder cannot release it
            // early; only the latch in finally does.
            Uninterruptibles.awaitUninterruptibly(release);
            return null;
        }, "holds the event log", false, false, "eventlog");
        // Queued behind the holder in the same group, so it cannot start yet.
        var shrink = service.shrinkEventLog(id, null);

        try {
            // Cancelling another application's operations must leave both of these running or
            // waiting.
            service.cancelEventLogOperations(queried);
            assertTrue(!shrink.isCompleted() && !holder.isCompleted());
            service.cancelEventLogOperations(id);

            // The cancelled shrink completes with an OperationException instead of a result.
            assertThrows(OperationException.class, () -> shrink.getResult().block());
            assertTrue(holder.isCancelled() && shrink.isCancelled());
            // The 100-day event is still there, which proves the shrink never ran.
            assertEquals(List.of("old"), all(id));
        } finally {
            // Released in finally so the holder's thread is never left blocked, even when an
            // assertion fails.
            release.countDown();
        }
    }

    private static List<String> find(int count, String startId, Boolean before, Instant from, Instant to,
            List<String> importance, List<String> types, String search) {
        // Always queries the shared application and keeps only the ids, in the order returned.
        return query.findEvents(queried, count, startId, before, from, to, importance, types, search).stream()
            .map(ApplicationEvent::id).toList();
    }

    private static List<String> all(G5ApplicationId id) {
        // A count of 100 is far above any test's event count, so this returns the whole log newest
        // first.
        return query.findEvents(id, 100, null, null, null, null, List.of(), List.of(), null).stream()
            .map(ApplicationEvent::id).toList();
    }

    /** Exports the range and reads the archive's entries, in order, as text. */
    private static Map<String, String> export(G5ApplicationId id, Instant from, Instant to, String... selector)
            throws IOException {
        // Turns the first two selector strings into one source filter (type, then value). Without
        // a selector the request carries no source filter at all.
        ApplicationRequest.SourceRef ref = selector.length == 0 ? null : new ApplicationRequest.SourceRef() {
            public String getType() {
                return selector[0];
            }

            public String getValue() {
                return selector[1];
            }
        };
        ApplicationRequest request = new ApplicationRequest() {
            public Instant getFrom() {
                return from;
            }

            public Instant getTo() {
                return to;
            }

            public List<SourceRef> getEventLogSources() {
                return ref == null ? List.of() : List.of(ref);
            }
        };
        // Blocks until the export finishes; the result is the temporary storage token of the zip
        // it wrote.
        var token = service.exportEventLog(id, request).getResult().block();
        // Insertion order keeps the entries in zip order, which the per-day test asserts.
        Map<String, String> entries = new LinkedHashMap<>();
        try (InputStream in = server.bean(ITempStorage.class).getReadStream(token);
                ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
                // readAllBytes on a ZipInputStream stops at the end of the current entry, so each
                // value is one entry's text.
                entries.put(entry.getName(), new String(zip.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return entries;
    }

    private static List<String> ids(String jsonArray) throws IOException {
        List<String> ids = new ArrayList<>();
        // Expects a JSON array of events and collects each element's id.
        JSON.readTree(jsonArray).forEach(e -> ids.add(e.get("id").asText()));
        return ids;
    }

    /** Creates a default application and imports the events into its log. */
    @SafeVarargs
    private static G5ApplicationId withEvents(String uri, Map<String, Object>... events) throws IOException {
        G5ApplicationId id = server.createDefault(uri).getApplicationSettings().applicationId();
        // The uri doubles as the file name, so each test must use a distinct uri.
        Path file = Files.writeString(dir.resolve(uri + ".json"), JSON.writeValueAsString(List.of(events)));
        // The file is imported under the uri as its source key. The last argument is a callback
        // that does nothing here.
        server.bean(EventLogService.class).importSource(id, 1, new EventLogSource() {
            public String getKey() {
                return uri;
            }

            public Path getFile() {
                return file;
            }
        }, key -> { });
        return id;
    }

    private static Map<String, Object> event(String id, String importance, String type, String name, Instant at,
            String... properties) {
        // Properties come as name/value pairs, so an odd count fails on the missing value. The
        // linked map keeps their order.
        Map<String, Object> props = new LinkedHashMap<>();
        for (int i = 0; i < properties.length; i += 2) {
            props.put(properties[i], properties[i + 1]);
        }
        // Map.of refuses null values, so every argument, including the instant, must be non-null.
        // The date is written as an ISO-8601 string.
        return Map.of("id", id, "importance", importance, "date", at.toString(), "name", name, "type", type,
            "properties", props);
    }

    private static EventLogSettings rule(String importance, Integer days, Long megabytes) {
        return EventLogSettings.builder().importance(importance).retentionPeriod(days).retentionSize(megabytes)
            .build();
    }

    private static String text(EventLogSettings s) {
        // Nulls print as "null", so a rule for any importance with no size limit reads
        // "null/90/null".
        return s.getImportance() + "/" + s.getRetentionPeriod() + "/" + s.getRetentionSize();
    }

    private static void setState(G5ApplicationId id, ApplicationStateType type) {
        // Writes the state straight into the external repository, bypassing the service, so the
        // next service call sees the new state.
        server.bean(IApplicationExternalStateRepository.class).write(new ApplicationState(id, type),
            new Version("ApplicationSettings", id));
    }

    private static Instant hoursAgo(int hours) {
        return NOW.minus(hours, ChronoUnit.HOURS);
    }

    private static Instant daysAgo(int days) {
        return NOW.minus(days, ChronoUnit.DAYS);
    }
}
