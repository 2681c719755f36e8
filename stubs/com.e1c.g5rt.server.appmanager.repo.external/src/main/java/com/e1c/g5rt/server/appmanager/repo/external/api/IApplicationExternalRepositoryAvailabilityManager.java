package com.e1c.g5rt.server.appmanager.repo.external.api;

import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;

import java.util.function.Predicate;

/** Queues per application the work that needs its shared repository, and runs it when that is reachable. */
public interface IApplicationExternalRepositoryAvailabilityManager {

    /**
     * @param applicationId the application
     * @param operation the work; it returns true when done and false to be retried later
     */
    void registerOperation(G5ApplicationId applicationId, Predicate<G5ApplicationId> operation);

    /**
     * Runs the application's queued work now.
     *
     * @param applicationId the application
     * @param rethrow whether a failure propagates (true) or is logged and retried later (false)
     */
    void tryToExecuteOperations(G5ApplicationId applicationId, boolean rethrow);
}
