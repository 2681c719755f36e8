package com.e1c.g5rt.app.manager.domain.application.read;

/**
 * The number of an application's running background jobs.
 */
public record BackgroundJobInfo(int runningJobs) {

    public static BackgroundJobInfo create(int runningJobs) {
        return new BackgroundJobInfo(runningJobs);
    }
}
