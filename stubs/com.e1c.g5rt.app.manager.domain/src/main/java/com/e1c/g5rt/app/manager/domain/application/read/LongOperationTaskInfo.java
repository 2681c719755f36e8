package com.e1c.g5rt.app.manager.domain.application.read;

import java.time.Instant;

/**
 * One long operation of an application.
 *
 * @param progress percent done
 */
public record LongOperationTaskInfo(String id, String name, Instant startTime, int progress,
        LongOperationTaskState state) {

    public static LongOperationTaskInfo create(String id, String name, Instant startTime, int progress,
            LongOperationTaskState state) {
        return new LongOperationTaskInfo(id, name, startTime, progress, state);
    }

    /**
     * Where a long operation is.
     */
    public enum LongOperationTaskState {
        CANCELLED,
        FAILED,
        DONE,
        IN_PROGRESS
    }
}
