/*
 * Assembles a read-only execution snapshot for one application by looking up its info and then
 * asking separate runtime services for its web application and HTTP sessions, long operations,
 * scheduler, background jobs and message bus state. Each part is queried independently, so the
 * snapshot is not taken atomically across services. Long operation states are read with a retry
 * loop so each reported state comes from one consistent reading of the operation's flags.
 */
package com.e1c.g5rt.server.appmanager.app.internal.application;

import com.e1c.annotations.Nonnull;
import com.e1c.g5rt.app.manager.domain.application.read.ApplicationExecutionInfo;
import com.e1c.g5rt.app.manager.domain.application.read.ApplicationInfo;
import com.e1c.g5rt.app.manager.domain.application.read.BackgroundJobInfo;
import com.e1c.g5rt.app.manager.domain.application.read.EsbInfo;
import com.e1c.g5rt.app.manager.domain.application.read.HttpApplicationInfo;
import com.e1c.g5rt.app.manager.domain.application.read.LongOperationTaskInfo;
import com.e1c.g5rt.app.manager.domain.application.read.LongOperationTaskInfo.LongOperationTaskState;
import com.e1c.g5rt.app.manager.domain.application.read.SchedulerInfo;
import com.e1c.g5rt.app.manager.domain.application.read.SchedulerInfo.SchedulerState;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.server.appengine.host.AppEngineHost;
import com.e1c.g5rt.server.applied.webapp.WebApplicationRegistry;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationExecutionInfoReadApi;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationReadApi;
import com.e1c.g5rt.server.operations.Operation;
import com.e1c.g5rt.server.operations.OperationManager;
import com.e1c.g5rt.server.service.esb.common.EsbAutostart;
import com.e1c.g5rt.server.service.scheduledjob.ScheduledJobAutostart;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The implementation of the execution information source for the application.
 */
@Service("AppManager.ApplicationExecutionInfoReadService")
class ApplicationExecutionInfoReadService implements ApplicationExecutionInfoReadApi {

    @Autowired
    private ApplicationReadApi applicationInfoService;

    @Autowired
    private AppEngineHost appEngineHost;

    @Autowired
    private WebApplicationRegistry webAppInfo;

    @Autowired
    private OperationManager operationsService;

    @Autowired
    private ScheduledJobAutostart scheduledJobService;

    @Autowired
    private EsbAutostart esbService;

    /**
     * Rejects a null id before the lookup; the id is then read back from the returned info's
     * settings when building the parts.
     */
    @Nonnull
    public ApplicationExecutionInfo getExecutionInfo(G5ApplicationId applicationId) {
        if (applicationId == null) {
            throw new IllegalArgumentException("applicationId must not be null.");
        }

        return buildExecutionInfo(applicationInfoService.getApplicationInfo(applicationId));
    }

    @Nonnull
    private ApplicationExecutionInfo buildExecutionInfo(ApplicationInfo applicationInfo) {
        G5ApplicationId applicationId = applicationInfo.getApplicationSettings().applicationId();
        return ApplicationExecutionInfo.builder()
                .setApplicationState(applicationInfo.getApplicationState())
                .setApplicationErrorMessage(applicationInfo.getApplicationErrorMessage())
                .setHttpApplicationInfo(getHttpApplicationInfo(applicationInfo))
                .setLongOperationTasksStatus(getLongOperationTasks(applicationInfo))
                .setSchedulerInfo(getSchedulerInfo(applicationId))
                .setBackgroundJobInfo(getBackgroundJobInfo(applicationId))
                .setEsbInfo(getEsbInfo(applicationId))
                .build();
    }

    @Nonnull
    private EsbInfo getEsbInfo(G5ApplicationId applicationId) {
        // The bus status is mapped one-to-one onto EsbState, and the connected client count is
        // attached whatever the status is.
        var status = esbService.getStatus(applicationId);
        var connectedClients = appEngineHost.getConnectedClientCount(applicationId);

        switch(status) {
            case STARTED:
                return EsbInfo.create(EsbInfo.EsbState.STARTED, connectedClients);
            case STOPPED:
                return EsbInfo.create(EsbInfo.EsbState.STOPPED, connectedClients);
            case SUSPENDED:
                return EsbInfo.create(EsbInfo.EsbState.SUSPENDED, connectedClients);
            default:
                // Any status other than the three handled ones ends the whole snapshot with
                // IllegalArgumentException.
                throw new IllegalArgumentException("Unknown esb status: " + status);
        }
    }

    @Nonnull
    private SchedulerInfo getSchedulerInfo(G5ApplicationId applicationId) {
        var started = scheduledJobService.isStarted(applicationId);
        // The scheduler has only two reported states, derived from a single started flag.
        var state = started ? SchedulerState.STARTED : SchedulerState.STOPPED;
        return SchedulerInfo.create(state);
    }

    @Nonnull
    private BackgroundJobInfo getBackgroundJobInfo(G5ApplicationId applicationId) {
        var jobsInfo = appEngineHost.getBackgroundJobsInfo(applicationId);
        return BackgroundJobInfo.create(jobsInfo);
    }

    /**
     * Each operation becomes one task entry with its id, name, start time, progress and a state
     * read by the retry loop below.
     */
    @Nonnull
    private List<LongOperationTaskInfo> getLongOperationTasks(ApplicationInfo applicationInfo) {
        // Operations are submitted under the serialized application id, so they are looked up by it.
        return operationsService.getOperations(
            applicationInfo.getApplicationSettings().applicationId().serializeToString())
            .map(operation ->
                LongOperationTaskInfo.create(
                    operation.getId(),
                    operation.getName(),
                    operation.getStartTime(),
                    operation.getProgress(),
                    getLongOperationTaskState(operation)))
            .collect(Collectors.toList());
    }

    /**
     * Reads the three flags, derives the state by priority (cancelled over failed over done,
     * otherwise in progress), then reads the flags again and repeats until both readings agree;
     * for example, if done turns true between the readings, the loop runs once more and returns
     * DONE.
     */
    @Nonnull
    private LongOperationTaskState getLongOperationTaskState(Operation<?> operation) {
        while (true) {
            boolean cancelled = operation.isCancelled();
            boolean failed = operation.isFailed();
            boolean done = operation.isDone();

            LongOperationTaskState state;
            if (operation.isCancelled()) {
                state = LongOperationTaskState.CANCELLED;
            } else if (operation.isFailed()) {
                state = LongOperationTaskState.FAILED;
            } else if (operation.isDone()) {
                state = LongOperationTaskState.DONE;
            } else {
                state = LongOperationTaskState.IN_PROGRESS;
            }

            // Ensure that the operation state didn't change in the middle.
            if (cancelled == operation.isCancelled() && failed == operation.isFailed() && done == operation.isDone()) {
                return state;
            }
        }
    }

    @Nonnull
    private HttpApplicationInfo getHttpApplicationInfo(ApplicationInfo applicationInfo) {
        // Web application state and HTTP session info are fetched separately for the same
        // application id.
        return HttpApplicationInfo.create(
                webAppInfo.getWebApplicationState(applicationInfo.getApplicationSettings().applicationId()),
                appEngineHost.getHttpSessionsInfo(applicationInfo.getApplicationSettings().applicationId())
        );
    }

}
