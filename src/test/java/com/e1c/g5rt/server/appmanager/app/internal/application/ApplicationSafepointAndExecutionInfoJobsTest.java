/*
 * Checks safepoint lookup and execution info against one shared server started in a temporary
 * directory. The server holds two created applications plus the console application. Safepoint
 * tests create real archives through `runOperation` and the files service. Some tests then add
 * extra files to a backups directory and delete them in `finally`, so later tests see the
 * directory as it was. Execution-info tests switch scheduler and ESB autostart on and back off.
 * The long-operation test holds one operation open with a latch, so its in-progress state can be
 * read.
 */
package com.e1c.g5rt.server.appmanager.app.internal.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.g5rt.app.manager.domain.application.ApplicationState;
import com.e1c.g5rt.app.manager.domain.application.ApplicationStateType;
import com.e1c.g5rt.app.manager.domain.application.read.ApplicationExecutionInfo;
import com.e1c.g5rt.app.manager.domain.application.read.BackgroundJobInfo;
import com.e1c.g5rt.app.manager.domain.application.read.EsbInfo;
import com.e1c.g5rt.app.manager.domain.application.read.HttpApplicationInfo;
import com.e1c.g5rt.app.manager.domain.application.read.LongOperationTaskInfo;
import com.e1c.g5rt.app.manager.domain.application.read.LongOperationTaskInfo.LongOperationTaskState;
import com.e1c.g5rt.app.manager.domain.application.read.Safepoint;
import com.e1c.g5rt.app.manager.domain.application.read.SchedulerInfo;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationExecutionInfoReadApi;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationNotFoundException;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationReadApi;
import com.e1c.g5rt.server.appmanager.app.api.application.SafepointException;
import com.e1c.g5rt.server.appmanager.app.internal.archive.ApplicationArchiveDescriptor;
import com.e1c.g5rt.server.operations.Operation;
import com.e1c.g5rt.server.operations.OperationManager;
import com.e1c.g5rt.server.service.esb.common.EsbAutostart;
import com.e1c.g5rt.server.service.scheduledjob.ScheduledJobAutostart;
import com.e1c.g5rt.utils.crypto.CryptoUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import reactor.core.publisher.Mono;

/**
 * Safepoint info (J14) and execution info (J15) of applications made through the module's services.
 */
class ApplicationSafepointAndExecutionInfoJobsTest {

    /**
     * Static so that one directory backs the server for the whole class; the server keeps its data
     * under it.
     */
    @TempDir
    static Path dir;
    static TestServer server;
    static ApplicationReadApi read;
    static ApplicationFilesService files;
    static ApplicationExecutionInfoReadApi execution;
    static DefaultApplicationManagementService service;
    static G5ApplicationId first;
    static G5ApplicationId second;
    static G5ApplicationId console;
    /**
     * Random bytes that no created application uses, so every lookup with it should end in
     * `ApplicationNotFoundException`.
     */
    static final G5ApplicationId UNKNOWN = new G5ApplicationId(CryptoUtils.generateSecureRandomBytes());

    @BeforeAll
    static void start() {
        // Started once for all tests, so the applications and any archive left by one test are
        // shared by the others.
        server = TestServer.start(dir);
        first = server.createDefault("point-first").getApplicationSettings().applicationId();
        second = server.createAns("point-second", "http://v8/point").getApplicationSettings().applicationId();
        console = server.console();
        read = server.bean(ApplicationReadApi.class);
        files = server.bean(ApplicationFilesService.class);
        execution = server.bean(ApplicationExecutionInfoReadApi.class);
        service = server.bean(DefaultApplicationManagementService.class);
    }

    @AfterAll
    static void stop() {
        if (server != null) {
            server.close();
        }
    }

    @Test
    void safepointOfEachApplicationIsItsSingleArchive() {
        // For each application, the safepoint read back must equal the id of the archive just
        // created. Both file checks must then pass without throwing.
        for (G5ApplicationId id : List.of(first, second)) {
            String safepoint = createSafepoint(id).getId();
            assertEquals(Safepoint.ofId(safepoint), read.getSafepoint(id));
            files.checkSafepointExists(id, safepoint);
            files.requireSingleSafepoint(id);
        }
    }

    @Test
    void noSafepointIsNotAnErrorForTheInfoButIsForTheChecks() throws IOException {
        // The console has no archive, so the read returns `noSafepoint()` while both file checks
        // throw.
        assertEquals(Safepoint.noSafepoint(), read.getSafepoint(console));
        assertThrows(SafepointException.class, () -> files.requireSingleSafepoint(console));
        // Any 20-character id works here, because no archive exists to match it.
        assertThrows(SafepointException.class, () -> files.checkSafepointExists(console, "a".repeat(20)));

        // Creates an empty backups directory to show that an empty directory behaves like a
        // missing one; it is deleted afterwards because `Files.delete` needs it empty.
        Path backups = Files.createDirectories(read.getApplicationsInstance().getApplicationBackupsDir(console));
        try {
            assertEquals(Safepoint.noSafepoint(), read.getSafepoint(console));
            assertThrows(SafepointException.class, () -> files.requireSingleSafepoint(console));
            assertThrows(SafepointException.class, () -> files.checkSafepointExists(console, "a".repeat(20)));
        } finally {
            Files.delete(backups);
        }
        // An unknown application is an error, not merely "no safepoint".
        assertThrows(ApplicationNotFoundException.class, () -> read.getSafepoint(UNKNOWN));
    }

    @Test
    void severalSafepointsOrAnotherApplicationsOneAreErrors() throws IOException {
        ApplicationArchiveDescriptor own = createSafepoint(first);
        // A second archive named with the application id, an underscore and another 20-character
        // id, next to the real one, so the application has two archives.
        Path extra = own.archivePath().resolveSibling(first + "_" + "b".repeat(20) + ".zip");
        Files.copy(own.archivePath(), extra);
        try {
            assertThrows(SafepointException.class, () -> read.getSafepoint(first));
            assertThrows(SafepointException.class, () -> files.requireSingleSafepoint(first));
        } finally {
            // Removed again, so other tests still see a single archive for `first`.
            Files.delete(extra);
        }

        Path backups = Files.createDirectories(read.getApplicationsInstance().getApplicationBackupsDir(console));
        // Puts an archive of `first` under its own file name into the console's backups, which
        // must make the console's read fail.
        Path foreign = Files.copy(own.archivePath(), backups.resolve(own.getFileName()));
        try {
            assertThrows(SafepointException.class, () -> read.getSafepoint(console));
        } finally {
            // The file goes before the directory, since `Files.delete` refuses a non-empty
            // directory.
            Files.delete(foreign);
            Files.delete(backups);
        }
    }

    @Test
    void executionInfoOfEachApplicationCarriesItsStateOperationsAndServices() {
        // Scheduler autostart is on only for `first` and ESB only for `second`, so the expected
        // states differ per application; the `finally` switches both off for the other tests.
        server.bean(ScheduledJobAutostart.class).enableAutostart(first);
        server.bean(EsbAutostart.class).enableAutostart(second);
        try {
            for (G5ApplicationId id : List.of(first, second)) {
                ApplicationExecutionInfo info = execution.getExecutionInfo(id);
                // Both applications are stopped, so HTTP is reported as "STOPPED" with 0 and there
                // are 0 background jobs.
                assertEquals(new ApplicationState(id, ApplicationStateType.STOPPED), info.getApplicationState());
                assertNull(info.getApplicationErrorMessage());
                assertEquals(HttpApplicationInfo.create("STOPPED", 0), info.getHttpApplicationInfo());
                // `==` is enough because the loop walks the same id objects held in the static
                // fields.
                assertEquals(SchedulerInfo.create(id == first ? SchedulerInfo.SchedulerState.STARTED
                    : SchedulerInfo.SchedulerState.STOPPED), info.getSchedulerInfo());
                assertEquals(EsbInfo.create(id == second ? EsbInfo.EsbState.STARTED : EsbInfo.EsbState.STOPPED, 0),
                    info.getEsbInfo());
                assertEquals(BackgroundJobInfo.create(0), info.getBackgroundJobInfo());
                // Operations registered under the serialized id; the list must be non-empty so the
                // comparison below is not trivially two empty lists.
                List<String> operations = server.bean(OperationManager.class).getOperations(id.serializeToString())
                    .map(Operation::getId).collect(Collectors.toList());
                assertTrue(!operations.isEmpty());
                // The long-operation ids must match the manager's ids in the same order.
                assertEquals(operations, info.getLongOperationTasksStatus().stream().map(LongOperationTaskInfo::id)
                    .collect(Collectors.toList()));
            }
        } finally {
            server.bean(ScheduledJobAutostart.class).disableAutostart(first);
            server.bean(EsbAutostart.class).disableAutostart(second);
        }
        assertThrows(ApplicationNotFoundException.class, () -> execution.getExecutionInfo(UNKNOWN));
    }

    @Test
    void longOperationStatesFollowTheOperations() {
        // The "running" body waits on this latch, so the operation stays in progress until
        // `countDown`.
        CountDownLatch release = new CountDownLatch(1);
        Operation<Object> running = service.runOperation(second, context -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag and lets the body finish with null.
                Thread.currentThread().interrupt();
            }
            return null;
        }, "running");
        Operation<Object> failed;
        try {
            // Cancelled right after it is started, and expected to read as CANCELLED.
            Operation<Object> cancelled = service.runOperation(second, context -> null, "cancelled");
            cancelled.cancel();
            failed = service.runOperation(second, context -> {
                throw new IllegalStateException("fails");
            }, "failed");
            assertEquals(LongOperationTaskState.IN_PROGRESS, states().get(running.getId()));
            assertEquals(LongOperationTaskState.CANCELLED, states().get(cancelled.getId()));
        } finally {
            // In `finally`, so the waiting body is released even when an assertion above fails.
            release.countDown();
        }
        // Waits for both results before reading the final states. `onErrorResume` turns the
        // failure of the throwing operation into an empty completion, so `block` does not rethrow.
        running.getResult().onErrorResume(e -> Mono.empty()).block();
        failed.getResult().onErrorResume(e -> Mono.empty()).block();
        assertEquals(LongOperationTaskState.DONE, states().get(running.getId()));
        assertEquals(LongOperationTaskState.FAILED, states().get(failed.getId()));
    }

    /**
     * Maps operation id to state for `second`; `toMap` throws if an id appears twice.
     */
    private static Map<String, LongOperationTaskState> states() {
        return execution.getExecutionInfo(second).getLongOperationTasksStatus().stream()
            .collect(Collectors.toMap(LongOperationTaskInfo::id, LongOperationTaskInfo::state));
    }

    /** Creates a safepoint of the application through the files service, in an operation of it. */
    private static ApplicationArchiveDescriptor createSafepoint(G5ApplicationId id) {
        // The archive is made inside an operation of the application, so the files service gets
        // that operation's context. `orElseThrow` fails if the settings are missing, and `block`
        // waits for the descriptor.
        return service.runOperation(id, context -> files.createSafepoint(read.findSettings(id).orElseThrow(), context),
            "safepoint").getResult().block();
    }
}
