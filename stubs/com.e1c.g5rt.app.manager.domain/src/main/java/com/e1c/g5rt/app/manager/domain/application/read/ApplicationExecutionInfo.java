package com.e1c.g5rt.app.manager.domain.application.read;

import com.e1c.g5rt.app.manager.domain.application.ApplicationErrorMessage;
import com.e1c.g5rt.app.manager.domain.application.ApplicationState;

import java.util.List;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

/**
 * What a running application is doing: its state, HTTP publication, long operations, scheduler,
 * background jobs and message bus.
 */
@Builder(setterPrefix = "set")
@Getter
@ToString
public final class ApplicationExecutionInfo {
    private final ApplicationState applicationState;
    private final ApplicationErrorMessage applicationErrorMessage;
    private final HttpApplicationInfo httpApplicationInfo;
    private final List<LongOperationTaskInfo> longOperationTasksStatus;
    private final SchedulerInfo schedulerInfo;
    private final BackgroundJobInfo backgroundJobInfo;
    private final EsbInfo esbInfo;
}
