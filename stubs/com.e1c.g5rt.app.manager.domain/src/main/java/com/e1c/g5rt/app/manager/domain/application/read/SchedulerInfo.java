package com.e1c.g5rt.app.manager.domain.application.read;

/**
 * Whether an application's job scheduler runs.
 */
public record SchedulerInfo(SchedulerState state) {

    public static SchedulerInfo create(SchedulerState state) {
        return new SchedulerInfo(state);
    }

    /**
     * The scheduler's state.
     */
    public enum SchedulerState {
        STARTED,
        STOPPED
    }
}
