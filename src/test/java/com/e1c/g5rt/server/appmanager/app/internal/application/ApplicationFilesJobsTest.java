/*
 * Exercises the application files service against a started test server. It creates and restores
 * safepoints, exports applications and configurations to temporary storage, checks and removes
 * uploaded sources and projects, and checks and deletes file-database directories through the
 * lifecycle provider. Most tests seed a fresh application with one item in each part the archive
 * covers. They then run the service call inside an operation on that application, block on it, and
 * read every part back through the engine, the event log, the bus exporter or the file system.
 * Archives are built and read in memory by the zip helpers at the end.
 */
package com.e1c.g5rt.server.appmanager.app.internal.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.chassis.app.instance.api.IInstance;
import com.e1c.g5.runtime.core.appreflection.runtime.espi.MetadataEntry;
import com.e1c.g5.runtime.core.appreflection.runtime.espi.MetadataItem;
import com.e1c.g5.runtime.core.appreflection.runtime.espi.MetadataReader;
import com.e1c.g5.runtime.core.designtime.espi.SourceFile;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSettings;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSourcePersistent;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSourceTransient;
import com.e1c.g5rt.app.manager.lifecycle.spi.IAppLifecycleActionObserver;
import com.e1c.g5rt.app.manager.lifecycle.spi.IAppLifecycleActionPreconditionsObserver;
import com.e1c.g5rt.app.manager.lifecycle.spi.LifecycleActionException;
import com.e1c.g5rt.appengine.application.server.rapi.ApplicationRapi;
import com.e1c.g5rt.appengine.application.server.rapi.reflection.ReflectionDatabase;
import com.e1c.g5rt.appengine.application.server.rapi.reflection.ViewDataSession;
import com.e1c.g5rt.appengine.application.server.rapi.reflection.ViewDataStream;
import com.e1c.g5rt.appengine.application.server.rapi.reflection.ViewDescriptor;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.blobstorage.api.BlobId;
import com.e1c.g5rt.blobstorage.api.ContentStorageId;
import com.e1c.g5rt.blobstorage.api.IBinaryDataImporter;
import com.e1c.g5rt.blobstorage.api.IExportObject;
import com.e1c.g5rt.blobstorage.api.ObjectImportError;
import com.e1c.g5rt.blobstorage.serialization.BinaryDataReader;
import com.e1c.g5rt.bytes.ByteString;
import com.e1c.g5rt.datalayer.database.IDatabaseConnectionsManager;
import com.e1c.g5rt.datalayer.database.StringDatabaseConnectionInfo;
import com.e1c.g5rt.eventlog.clientapi.EventImportance;
import com.e1c.g5rt.eventlog.clientapi.EventType;
import com.e1c.g5rt.eventlog.clientapi.FindOptions;
import com.e1c.g5rt.eventlog.clientapi.IEventLog;
import com.e1c.g5rt.eventlog.clientapi.IEventsSearchResult;
import com.e1c.g5rt.server.appengine.context.ApplicationContextFactory;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationImportException;
import com.e1c.g5rt.server.appmanager.app.api.application.ArchiveDownloadException;
import com.e1c.g5rt.server.appmanager.app.api.application.ArchiveExtractionException;
import com.e1c.g5rt.server.appmanager.app.api.application.InvalidApplicationSourceException;
import com.e1c.g5rt.server.appmanager.app.api.application.InvalidArchiveException;
import com.e1c.g5rt.server.appmanager.app.api.application.InvalidProjectException;
import com.e1c.g5rt.server.appmanager.app.api.application.SafepointException;
import com.e1c.g5rt.server.appmanager.app.internal.IMessageList;
import com.e1c.g5rt.server.appmanager.app.internal.application.lifecycle.DatabaseFilesActionProvider;
import com.e1c.g5rt.server.appmanager.app.internal.archive.ApplicationArchiveDescriptor;
import com.e1c.g5rt.server.appmanager.app.internal.archive.ArchiveFilter;
import com.e1c.g5rt.server.operations.OperationContext;
import com.e1c.g5rt.server.service.esb.common.EsbDataExporter;
import com.e1c.g5rt.server.service.esb.common.EsbService;
import com.e1c.g5rt.server.service.eventlog.EventLogProvider;
import com.e1c.g5rt.server.service.scheduledjob.ScheduledJobPaths;
import com.e1c.g5rt.tempstorage.app.api.ITempStorage;
import com.e1c.g5rt.tempstorage.app.api.TempFileToken;
import com.e1c.g5rt.tempstorage.app.api.TempFileTokenRequest;
import com.e1c.g5rt.utils.common.time.ITimeService;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Function;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;
import org.threeten.bp.Instant;
import org.threeten.bp.LocalDate;

/**
 * Safepoints, export to temporary storage, uploaded sources and file-database directories through the running
 * program (J23-J26, J28-J31).
 */
class ApplicationFilesJobsTest {

    /**
     * Shared by all tests: it holds the server's data, the uploads and the archives built by hand.
     */
    @TempDir
    static Path dir;

    /**
     * One server for the whole class. Each test creates its own application under a distinct uri,
     * so tests do not see each other's data.
     */
    static TestServer server;

    static ApplicationFilesService files;

    /** The blob storage the engine counts as the application's own. */
    static final ContentStorageId OWN = ContentStorageId.fromUUID(new UUID(0, 0));

    /**
     * A storage id that differs from OWN. Blobs imported under it appear in an export without
     * their content.
     */
    static final ContentStorageId FOREIGN = ContentStorageId.fromUUID(new UUID(1, 1));

    @BeforeAll
    static void start() {
        server = TestServer.start(dir);
        files = server.bean(ApplicationFilesService.class);
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    @Test
    void restoringASafepointGivesBackWhatItHolds() throws IOException {
        ApplicationSettings settings = server.createDefault("safepoint").getApplicationSettings();
        G5ApplicationId id = settings.applicationId();
        ViewDescriptor view = seed(settings);

        // The first safepoint exists only to show that creating a second one removes the earlier
        // archive.
        ApplicationArchiveDescriptor replaced = inOperation(id, ctx -> files.createSafepoint(settings, ctx));
        ApplicationArchiveDescriptor safepoint = inOperation(id, ctx -> files.createSafepoint(settings, ctx));
        assertFalse(Files.exists(replaced.archivePath()));
        assertTrue(Files.isRegularFile(safepoint.archivePath()));
        // The stored safepoint is found by the id of the latest archive.
        assertEquals(safepoint.getId(), files.findSafepointPath(id).orElseThrow());

        // Every part the safepoint covers is changed or extended below, so the restore has
        // something to undo in each.
        ReflectionDatabase db = engine(settings);
        saveRows(db, view, List.<String[]>of(new String[] {"changed"}));
        db.openSession().addSourceFiles(List.of(new SourceFile("src/Extra.txt", () -> bytes("extra"), 5)));
        db.openSession().addMetadata(List.of(new MetadataEntry("extra", utf8("x"))));
        importBlob(db, blobId(3), OWN, "late");
        Files.writeString(workset(id).resolve("job.txt"), "changed");
        Files.writeString(results(settings).resolve("r.txt"), "changed");
        // A cutoff two days ahead trims every event, the seeded one included.
        eventLog(id).trim(LocalDate.now().plusDays(2));
        server.bean(EsbService.class).importEsbData(id, bytes("<esb>changed</esb>"));
        Files.writeString(analytics(settings).resolve("a.txt"), "changed");

        // Restores from the application's backups directory, where createSafepoint put the
        // archive.
        restore(settings, backups(id));

        assertEquals(List.of("seeded"), rows(db, view));
        // The extra source file and the extra metadata entry are gone, not merely left beside the
        // seeded ones.
        assertEquals(List.of("project.json", "src/Console.txt"), sources(db));
        assertEquals(List.of("project.json", "src/Console.txt"), metadataIds(db));
        // The blob added after the safepoint is dropped, and both seeded blobs come back with
        // their content.
        assertEquals(Map.of(blobId(1), "own", blobId(2), "foreign"), blobs(db));
        assertEquals("seeded", Files.readString(workset(id).resolve("job.txt")));
        assertEquals("seeded", Files.readString(results(settings).resolve("r.txt")));
        assertEquals(List.of("seeded"), eventNames(id));
        assertEquals("<esb>seeded</esb>", esb(id));
        assertEquals("seeded", Files.readString(analytics(settings).resolve("a.txt")));
    }

    @Test
    void restoringRefusesAMissingOrAmbiguousSafepointAndABadArchive() throws IOException {
        ApplicationSettings settings = server.createDefault("badsafepoint").getApplicationSettings();
        G5ApplicationId id = settings.applicationId();
        Path backups = backups(id);

        // With no backups directory at all, there is no safepoint to restore.
        assertThrows(SafepointException.class, () -> restore(settings, backups));

        Files.createDirectories(backups);
        // An existing but empty directory is refused in the same way.
        assertThrows(SafepointException.class, () -> restore(settings, backups));

        Files.writeString(backups.resolve("a.zip"), "no zip");
        Files.writeString(backups.resolve("b.zip"), "no zip");
        // Two archives make the choice ambiguous, so restore refuses before reading either.
        assertThrows(SafepointException.class, () -> restore(settings, backups));

        Files.delete(backups.resolve("b.zip"));
        // A single candidate that is not a zip fails during extraction.
        assertThrows(ArchiveExtractionException.class, () -> restore(settings, backups));

        zip(backups.resolve("a.zip"), Map.of("manifest.json", "{\"version\":99}"));
        // A manifest version the importer does not accept is refused before the database is
        // touched, as the next assertion shows.
        assertThrows(ApplicationImportException.class, () -> restore(settings, backups));
        assertEquals(List.of("project.json", "src/Console.txt"), sources(engine(settings)), "database untouched");

        // Version 7 is the one exports write, so this manifest passes the version check, but the
        // archive holds nothing else and is reported as corrupted.
        zip(backups.resolve("a.zip"), Map.of("manifest.json", "{\"version\":7}"));
        assertEquals(com.e1c.g5rt.server.appmanager.app.internal.archive.IMessageList.Messages.corrupted_archive_file(),
            assertThrows(ApplicationImportException.class, () -> restore(settings, backups)).getMessage());
    }

    @Test
    void restoringAnArchiveThatHoldsNoBinaryDataSkipsIt() throws IOException {
        ApplicationSettings settings = server.createDefault("nobinary").getApplicationSettings();
        ViewDescriptor view = seed(settings);
        Path archive = inOperation(settings.applicationId(), ctx -> files.createSafepoint(settings, ctx)).archivePath();
        Map<String, byte[]> entries = unzip(Files.newInputStream(archive));
        // Removing binary.bin and setting binaryData to "0" describes an archive without binary
        // data. Restoring it must skip that part instead of failing on the missing entry.
        entries.remove("binary.bin");
        Map<String, Object> info = new ObjectMapper().readValue(entries.get("info.json"), Map.class);
        info.put("binaryData", "0");
        entries.put("info.json", new ObjectMapper().writeValueAsBytes(info));
        Files.write(archive, zipOf(entries));

        restore(settings, backups(settings.applicationId()));

        assertEquals(List.of("seeded"), rows(engine(settings), view));
        // After such a restore the application has no blobs at all, even though two were seeded.
        assertEquals(Map.of(), blobs(engine(settings)));
    }

    @Test
    void exportToTemporaryStorageWritesTheWholeArchive() throws IOException {
        ApplicationSettings settings = server.createDefault("export").getApplicationSettings();
        seed(settings);

        TempFileToken token = inOperation(settings.applicationId(),
            ctx -> files.exportApplicationToTempStorage(settings, ctx, ArchiveFilter.withDefaultType()));
        Map<String, byte[]> archive = unzip(token);

        // Sources sit under src/ with their own paths kept, so the engine's src/Console.txt
        // becomes src/src/Console.txt.
        for (String entry : List.of("manifest.json", "binary.bin", "info.json", "esb_data.xml", "archive_info.json",
            "src/src/Console.txt", "src/project.json", "data/catalog.json", "data/summary.json",
            "scheduled-jobs/workset.format", "scheduled-jobs/workset/job.txt", "scheduled-jobs/results/r.txt",
            "analytics/a.txt")) {
            assertTrue(archive.containsKey(entry), entry + " in " + archive.keySet());
        }
        // Metadata and event-log entries are checked by prefix only, since their full names are
        // not fixed by these tests.
        assertTrue(archive.keySet().stream().anyMatch(e -> e.startsWith("metadata/DEFAULT/")));
        assertTrue(archive.keySet().stream().anyMatch(e -> e.startsWith("event_log/")));
        Map<?, ?> info = new ObjectMapper().readValue(archive.get("info.json"), Map.class);
        assertEquals("export", info.get("displayName"));
        assertEquals("1", info.get("binaryData"));
        // An export writes manifest version 7, the version restore accepts.
        assertEquals(Map.of("version", 7), new ObjectMapper().readValue(archive.get("manifest.json"), Map.class));
        assertEquals(Map.of("event_log_items", 1),
            new ObjectMapper().readValue(archive.get("archive_info.json"), Map.class));
        assertEquals("<esb>seeded</esb>", new String(archive.get("esb_data.xml"), StandardCharsets.UTF_8));

        // An export keeps the application's own binary data only: the foreign blob goes without content.
        Map<BlobId, String> exported = new TreeMap<>();
        // Reads binary.bin back through the engine's reader, recording each blob's id and text. A
        // null content is recorded as null, which is how a blob shipped without content shows up.
        new BinaryDataReader(new IBinaryDataImporter() {
            public ObjectImportError importObject(IExportObject object, ByteString content) {
                exported.put(object.id(), content == null ? null : new String(content.toByteArray(),
                    StandardCharsets.UTF_8));
                return null;
            }

            public void close() {
            }
        }, server.bean(ITimeService.class), LoggerFactory.getLogger(ApplicationFilesJobsTest.class))
            .doImport(new ByteArrayInputStream(archive.get("binary.bin")), batch -> { });
        Map<BlobId, String> expected = new TreeMap<>();
        expected.put(blobId(1), "own");
        // The foreign blob is listed but carries no content; only the own blob keeps "own".
        expected.put(blobId(2), null);
        assertEquals(expected, exported);
    }

    @Test
    void configurationExportHoldsTheProjectSourcesOnly() throws IOException {
        ApplicationSettings settings = server.createDefault("config").getApplicationSettings();
        seed(settings);

        TempFileToken token = inOperation(settings.applicationId(),
            ctx -> files.exportConfigurationToTempStorage(settings, ctx));

        Map<String, byte[]> archive = unzip(token);
        assertEquals(List.of("project.json", "src/Console.txt"),
            archive.keySet().stream().filter(e -> !e.endsWith("/")).sorted().toList());
        // The exported file matches the engine's stored content byte for byte once both are
        // decoded.
        assertEquals(new String(sourceContent(engine(settings), "src/Console.txt"), StandardCharsets.UTF_8),
            new String(archive.get("src/Console.txt"), StandardCharsets.UTF_8));
    }

    @Test
    void uploadedSourcesAreCheckedForInfoJsonAndDeleted() throws IOException {
        Path upload = dir.resolve("upload.zip");
        zip(upload, Map.of("info.json", "{}"));
        // An archive with an info.json file at its root is accepted.
        files.deployApplicationSource(upload);

        zip(upload, Map.of("manifest.json", "{}"));
        assertEquals(IMessageList.Messages.archHasNoInfoJson(),
            assertThrows(InvalidArchiveException.class, () -> files.deployApplicationSource(upload)).getMessage());
        // The entry name makes info.json a directory, which is refused with its own message.
        zip(upload, Map.of("info.json/inner.txt", "x"));
        assertEquals(IMessageList.Messages.infoJsonIsADirectory(),
            assertThrows(InvalidArchiveException.class, () -> files.deployApplicationSource(upload)).getMessage());
        // Plain text in place of a zip fails as an invalid source, not as an invalid archive.
        Files.writeString(upload, "no zip");
        assertThrows(InvalidApplicationSourceException.class, () -> files.deployApplicationSource(upload));

        // Resolves a directory project; it starts empty, so it holds no info.json.
        ApplicationSourcePersistent project = resolve(ApplicationSourceTransient.build(null,
            Files.createDirectories(dir.resolve("project"))));
        // Removing the project succeeds while it has no info.json, and fails once one is present.
        files.removeApplicationSource(project);
        Files.writeString(project.getPath().resolve("info.json"), "{}");
        assertThrows(InvalidProjectException.class, () -> files.removeApplicationSource(project));

        files.deleteAppSourceFile(project.getPath());
        assertFalse(Files.exists(project.getPath()));
        // A second delete of a path that no longer exists must not throw.
        files.deleteAppSourceFile(project.getPath());
    }

    @Test
    void fileDatabaseDirectoryIsCheckedAndDeletedByTheProvider() throws IOException {
        ApplicationSettings settings = server.createDefault("filedb").getApplicationSettings();
        G5ApplicationId id = settings.applicationId();
        DatabaseFilesActionProvider provider = server.bean(DatabaseFilesActionProvider.class);
        String connection = settings.database().connectionString();
        // The connection string is the prefix followed by the database file path, so the database
        // directory is that file's parent.
        Path directory = Path.of(connection.substring("jdbc:dbeng8:".length())).getParent();

        assertTrue(files.isDatabaseDirectoryEmpty(connection));
        // An empty database directory lets initialization go ahead.
        assertEquals("preconditionsMet", preconditions(o -> provider.initialize().checkPreconditions(id, o)));
        Files.writeString(directory.resolve("data"), "x");
        assertFalse(files.isDatabaseDirectoryEmpty(connection));
        // Once the directory holds a file, initialization is refused, but deletion still may
        // proceed.
        assertEquals("preconditionsFailed", preconditions(o -> provider.initialize().checkPreconditions(id, o)));
        assertEquals("preconditionsMet", preconditions(o -> provider.delete().checkPreconditions(id, o)));

        List<String> outcome = new ArrayList<>();
        provider.delete().perform(id, new IAppLifecycleActionObserver() {
            public void completed() {
                outcome.add("completed");
            }

            public void noActionNecessary() {
                outcome.add("noActionNecessary");
            }

            public void failed(LifecycleActionException failure) {
                outcome.add("failed");
            }
        });
        // The provider reports exactly one outcome, completed.
        assertEquals(List.of("completed"), outcome);
        assertFalse(Files.exists(directory));
        // A directory that no longer exists counts as empty, and deleting it again must not throw.
        assertTrue(files.isDatabaseDirectoryEmpty(connection));
        files.deleteDatabaseDirectory(connection);

        Files.writeString(Files.createDirectories(directory.getParent()).resolve("plain"), "x");
        // A sibling directory holding a plain file is not empty, even though its db file does not
        // exist.
        assertFalse(files.isDatabaseDirectoryEmpty("jdbc:dbeng8:" + directory.resolveSibling("plain").resolve("db")));
        // Strings without the jdbc:dbeng8: prefix are rejected by both calls.
        assertThrows(IllegalArgumentException.class, () -> files.isDatabaseDirectoryEmpty(directory.toString()));
        assertThrows(IllegalArgumentException.class, () -> files.deleteDatabaseDirectory(directory.toString()));
    }

    @Test
    void configurationSourcesAreExtractedFromTemporaryStorageAndFromAJar() throws IOException {
        ITempStorage storage = server.bean(ITempStorage.class);
        TempFileToken token = storage.requestToken(TempFileTokenRequest.builder().setFileName("p.zip").build());
        try (OutputStream out = storage.getWriteStream(token)) {
            out.write(zipBytes(Map.of("project.json", "{}", "src/A.txt", "a")));
        }
        // A source named by a temporary storage token is downloaded and extracted into the
        // instance's application-sources directory.
        ApplicationSourcePersistent fromStorage = resolve(ApplicationSourceTransient.build(null, token.toString()));
        assertEquals("a", Files.readString(fromStorage.getPath().resolve("src/A.txt")));
        assertTrue(fromStorage.getPath().startsWith(
            server.bean(IInstance.class).getDataDirectory().resolve("application-sources")));

        Path jar = dir.resolve("project.jar");
        zip(jar, Map.of("project.json", "{}", "src/B.txt", "b"));
        // A jar path is extracted as a zip as well.
        ApplicationSourcePersistent fromJar = resolve(ApplicationSourceTransient.build(null, jar));
        assertEquals("b", Files.readString(fromJar.getPath().resolve("src/B.txt")));

        // A token string that the storage does not hold fails at download.
        assertThrows(ArchiveDownloadException.class,
            () -> resolve(ApplicationSourceTransient.build(null, "0123456789abcdef0123456789abcdef")));
        TempFileToken bad = storage.requestToken(TempFileTokenRequest.builder().setFileName("bad.zip").build());
        try (OutputStream out = storage.getWriteStream(bad)) {
            out.write(bytes("no zip").readAllBytes());
        }
        // Content that is not a zip fails at extraction.
        assertThrows(ArchiveExtractionException.class, () -> resolve(ApplicationSourceTransient.build(null,
            bad.toString())));
    }

    // ---- helpers ----

    private static <R> R inOperation(G5ApplicationId id, Function<OperationContext, R> action) {
        // Runs the action as an operation on the application and blocks for its result, so any
        // exception it throws surfaces to the test.
        return server.bean(DefaultApplicationManagementService.class).runOperation(id, action, "test")
            .getResult().block();
    }

    private static void restore(ApplicationSettings settings, Path backups) {
        inOperation(settings.applicationId(), ctx -> {
            files.restoreSafepoint(backups, settings, ctx);
            return null;
        });
    }

    private static ApplicationSourcePersistent resolve(ApplicationSourceTransient source) {
        // Calls the resolver field of the management service directly, skipping the rest of the
        // service.
        return server.bean(DefaultApplicationManagementService.class).sourceResolver.resolve(source);
    }

    /**
     * Gives the application a view row, an own and a foreign blob, an event, a scheduled job, bus data and
     * analytics, all "seeded"; returns the view.
     */
    private static ViewDescriptor seed(ApplicationSettings settings) throws IOException {
        // Each part gets one item whose text is "seeded", so after a restore each check compares
        // against that word.
        G5ApplicationId id = settings.applicationId();
        ReflectionDatabase db = engine(settings);
        ViewDescriptor view = new ViewDescriptor("src/Console.txt");
        saveRows(db, view, List.<String[]>of(new String[] {"seeded"}));
        importBlob(db, blobId(1), OWN, "own");
        importBlob(db, blobId(2), FOREIGN, "foreign");
        eventLog(id).write(EventImportance.INFORMATION, EventType.EVENT, "seeded", Map.of());
        // The directories are created first because Files.writeString does not create parents.
        Files.writeString(Files.createDirectories(workset(id)).resolve("job.txt"), "seeded");
        server.bean(EsbService.class).importEsbData(id, bytes("<esb>seeded</esb>"));
        Files.writeString(Files.createDirectories(analytics(settings)).resolve("a.txt"), "seeded");
        Files.writeString(Files.createDirectories(results(settings)).resolve("r.txt"), "seeded");
        return view;
    }

    /**
     * Opens a new reflection database each call, with a client context built from the application
     * id and its connection string.
     */
    private static ReflectionDatabase engine(ApplicationSettings settings) {
        ApplicationContextFactory contexts = server.bean(ApplicationContextFactory.class);
        return server.bean(ApplicationRapi.class).openReflectionDatabase(
            contexts.toApplicationId(settings.applicationId()),
            contexts.createClientContext(settings.applicationId().serializeToString(),
                settings.database().connectionString()));
    }

    private static void saveRows(ReflectionDatabase db, ViewDescriptor view, List<String[]> rows) {
        // Closing the session ends the write, so rows read afterwards see it.
        try (ViewDataSession session = db.openViewData()) {
            session.saveView(view, rows.iterator());
        }
    }

    private static List<String> rows(ReflectionDatabase db, ViewDescriptor view) {
        List<String> rows = new ArrayList<>();
        try (ViewDataSession session = db.openViewData(); ViewDataStream stream = session.openView(view)) {
            // Each row's columns are joined with commas, so a one-column row reads as its single
            // value.
            stream.forEachRemaining(row -> rows.add(String.join(",", row)));
        }
        return rows;
    }

    private static List<String> sources(ReflectionDatabase db) {
        // One read with a limit of 1000, sorted by path so the comparison does not depend on
        // storage order.
        return db.openProjectSources().read(1000).stream().map(SourceFile::getPath).sorted().toList();
    }

    private static byte[] sourceContent(ReflectionDatabase db, String path) throws IOException {
        SourceFile file = db.openProjectSources().read(1000).stream().filter(f -> f.getPath().equals(path))
            .findAny().orElseThrow();
        try (InputStream in = file.openStream()) {
            return in.readAllBytes();
        }
    }

    private static List<String> metadataIds(ReflectionDatabase db) {
        List<String> ids = new ArrayList<>();
        try (MetadataReader reader = db.openMetadata()) {
            // Reads batches until the reader returns null.
            for (List<MetadataItem> batch; (batch = reader.read(1000)) != null;) {
                batch.forEach(item -> ids.add(item.getId()));
            }
        }
        return ids;
    }

    private static BlobId blobId(int n) {
        // A one-byte id, such as 1 giving the single byte 0x01, so ids stay distinct for values
        // below 256.
        return new BlobId(ByteString.copyFrom(new byte[] {(byte) n}));
    }

    private static void importBlob(ReflectionDatabase db, BlobId id, ContentStorageId storage, String content) {
        IExportObject object = new IExportObject() {
            public BlobId id() {
                return id;
            }

            public Instant uploadTime() {
                // A fixed upload time, so imported blobs do not depend on the clock.
                return Instant.ofEpochSecond(1_700_000_000L);
            }

            public ContentStorageId storageId() {
                return storage;
            }
        };
        db.openBinaryData().openImporter().importObject(object, utf8(content));
    }

    /** The blobs of the application with their content. */
    private static Map<BlobId, String> blobs(ReflectionDatabase db) throws IOException {
        var session = db.openBinaryData();
        var exporter = session.createExporter();
        Map<BlobId, String> blobs = new TreeMap<>();
        // Takes one page of up to 1000 objects and reads each content stream fully. The tree map
        // gives a stable order for comparison.
        for (IExportObject object : exporter.export(1000, null)) {
            try (InputStream in = exporter.getContent(object).openStream()) {
                blobs.put(object.id(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return blobs;
    }

    private static IEventLog eventLog(G5ApplicationId id) {
        return server.bean(EventLogProvider.class).get(id);
    }

    private static List<String> eventNames(G5ApplicationId id) {
        List<String> names = new ArrayList<>();
        // Collects the names of the events found, in the order the search returns them.
        try (IEventsSearchResult found = eventLog(id).find(null, new FindOptions(0, 100, false))) {
            while (found.hasNext()) {
                names.add(found.next().name());
            }
        }
        return names;
    }

    private static String esb(G5ApplicationId id) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Exports the application's bus data into memory and decodes it as UTF-8.
        server.bean(EsbDataExporter.class).export(id, out);
        return out.toString(StandardCharsets.UTF_8);
    }

    /**
     * The scheduled-job workset sits in the application's directory under the instance data
     * directory.
     */
    private static Path workset(G5ApplicationId id) {
        return ScheduledJobPaths.getApplicationDirectory(id, server.bean(IInstance.class).getDataDirectory())
            .resolve("workset");
    }

    private static Path analytics(ApplicationSettings settings) {
        // Analytics live in the storage of the main database, scheduled-job results in that of the
        // scheduled-job database, so each uses its own connection string.
        return storage(settings.database().connectionString()).resolve("analytics");
    }

    private static Path results(ApplicationSettings settings) {
        return storage(settings.database().scheduledJobConnectionString()).resolve("scheduled-job-results");
    }

    /** Where the storages keep their data of a database. */
    private static Path storage(String connection) {
        return server.bean(IDatabaseConnectionsManager.class)
            .getDataDirectory(new StringDatabaseConnectionInfo(connection));
    }

    private static Path backups(G5ApplicationId id) {
        // The same backups/<application id> directory the safepoint tests create archives in.
        return server.bean(IInstance.class).getDataDirectory().resolve("backups").resolve(id.toString());
    }

    /**
     * Runs a preconditions check with an observer that records each callback, asserts that exactly
     * one fired, and returns its name.
     */
    private static String preconditions(java.util.function.Consumer<IAppLifecycleActionPreconditionsObserver> check) {
        List<String> outcome = new ArrayList<>();
        check.accept(new IAppLifecycleActionPreconditionsObserver() {
            public void preconditionsMet() {
                outcome.add("preconditionsMet");
            }

            public void preconditionsFailed(LifecycleActionException failure) {
                outcome.add("preconditionsFailed");
            }

            public void noActionNecessary() {
                outcome.add("noActionNecessary");
            }

            public void failed(LifecycleActionException failure) {
                outcome.add("failed");
            }
        });
        assertEquals(1, outcome.size());
        return outcome.get(0);
    }

    private static ByteString utf8(String text) {
        return ByteString.copyFrom(text.getBytes(StandardCharsets.UTF_8));
    }

    private static InputStream bytes(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] zipBytes(Map<String, String> entries) throws IOException {
        // The tree map sorts entries by name, so the zip's entry order is fixed regardless of the
        // map passed in.
        Map<String, byte[]> bytes = new TreeMap<>();
        entries.forEach((name, text) -> bytes.put(name, text.getBytes(StandardCharsets.UTF_8)));
        return zipOf(bytes);
    }

    private static byte[] zipOf(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the zip stream writes the central directory, which is why the bytes are taken
        // only after the try block.
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(e.getKey()));
                zip.write(e.getValue());
                // Each entry is closed before the next one is started.
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    private static void zip(Path file, Map<String, String> entries) throws IOException {
        Files.write(file, zipBytes(entries));
    }

    private static Map<String, byte[]> unzip(TempFileToken token) throws IOException {
        return unzip(server.bean(ITempStorage.class).getReadStream(token));
    }

    private static Map<String, byte[]> unzip(InputStream in) throws IOException {
        // Entries come back sorted by name, not in zip order. Closing the zip stream also closes
        // the stream passed in.
        Map<String, byte[]> entries = new TreeMap<>();
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
                entries.put(e.getName(), zip.readAllBytes());
            }
        }
        return entries;
    }
}
