package com.e1c.g5rt.app.manager.lifecycle.spi;

import java.util.ArrayList;
import java.util.List;

/** The aggregated outcome of actions' precondition checks. */
public final class AppLifecycleActionPreconditionsCheckResult {

    /** The aggregated status. */
    public enum Status {
        /** At least one action can run and none refused or failed. */
        PRECONDITIONS_MET,
        /** At least one action refused or its check failed. */
        PRECONDITIONS_FAILED,
        /** No action has anything to do. */
        NO_ACTION_NECESSARY,
        /** The wait for the checks was interrupted. */
        INTERRUPTED
    }

    private final Status status;
    private final List<LifecycleActionException> failures;
    private final List<LifecycleActionException> preconditionFailures;

    private AppLifecycleActionPreconditionsCheckResult(Status status, List<LifecycleActionException> failures,
            List<LifecycleActionException> preconditionFailures) {
        this.status = status;
        this.failures = List.copyOf(failures);
        this.preconditionFailures = List.copyOf(preconditionFailures);
    }

    /**
     * Waits until every observer has been signalled.
     *
     * @param observers the checks' observers
     * @return their aggregated outcome
     */
    public static AppLifecycleActionPreconditionsCheckResult createAggregatedResult(
            List<AppLifecycleActionPreconditionsObserver> observers) {
        if (!SignalledObserver.awaitAll(observers)) {
            return new AppLifecycleActionPreconditionsCheckResult(Status.INTERRUPTED, List.of(), List.of());
        }
        List<LifecycleActionException> failures = new ArrayList<>();
        List<LifecycleActionException> refusals = new ArrayList<>();
        boolean met = false;
        for (AppLifecycleActionPreconditionsObserver observer : observers) {
            failures.addAll(observer.failures);
            refusals.addAll(observer.refusals);
            met |= observer.acted;
        }
        Status status = !failures.isEmpty() || !refusals.isEmpty() ? Status.PRECONDITIONS_FAILED
            : met ? Status.PRECONDITIONS_MET : Status.NO_ACTION_NECESSARY;
        return new AppLifecycleActionPreconditionsCheckResult(status, failures, refusals);
    }

    /**
     * @param failures the failures of the check itself
     * @return a failed result holding them
     */
    public static AppLifecycleActionPreconditionsCheckResult createExternalFailure(
            List<LifecycleActionException> failures) {
        return new AppLifecycleActionPreconditionsCheckResult(Status.PRECONDITIONS_FAILED, failures, List.of());
    }

    /** @return a result for nothing to do */
    public static AppLifecycleActionPreconditionsCheckResult createNoActionNecessary() {
        return new AppLifecycleActionPreconditionsCheckResult(Status.NO_ACTION_NECESSARY, List.of(), List.of());
    }

    /** @return the aggregated status */
    public Status getStatus() {
        return status;
    }

    /** @return the unexpected errors of the checks */
    public List<LifecycleActionException> getFailures() {
        return failures;
    }

    /** @return the refusals of the checks */
    public List<LifecycleActionException> getPreconditionFailures() {
        return preconditionFailures;
    }
}
