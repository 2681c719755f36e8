package com.e1c.g5rt.app.manager.lifecycle.spi;

import java.util.ArrayList;
import java.util.List;

/** The aggregated outcome of actions' perform or rollback. */
public final class AppLifecycleActionsResult {

    /** The aggregated status. */
    public enum Status {
        /** At least one action did its work and none failed. */
        SUCCESS,
        /** At least one action failed. */
        FAILED,
        /** No action had anything to do. */
        NO_ACTION_NECESSARY,
        /** The wait for the actions was interrupted. */
        INTERRUPTED
    }

    private final Status status;
    private final List<LifecycleActionException> failures;

    private AppLifecycleActionsResult(Status status, List<LifecycleActionException> failures) {
        this.status = status;
        this.failures = List.copyOf(failures);
    }

    /**
     * Waits until every observer has been signalled.
     *
     * @param observers the actions' observers
     * @return their aggregated outcome
     */
    public static AppLifecycleActionsResult createAggregatedResult(List<AppLifecycleActionObserver> observers) {
        if (!SignalledObserver.awaitAll(observers)) {
            return new AppLifecycleActionsResult(Status.INTERRUPTED, List.of());
        }
        List<LifecycleActionException> failures = new ArrayList<>();
        boolean acted = false;
        for (AppLifecycleActionObserver observer : observers) {
            failures.addAll(observer.failures);
            acted |= observer.acted;
        }
        Status status = !failures.isEmpty() ? Status.FAILED : acted ? Status.SUCCESS : Status.NO_ACTION_NECESSARY;
        return new AppLifecycleActionsResult(status, failures);
    }

    /**
     * @param failure a failure outside the actions
     * @return a failed result holding it
     */
    public static AppLifecycleActionsResult createForOuterFailure(LifecycleActionException failure) {
        return new AppLifecycleActionsResult(Status.FAILED, List.of(failure));
    }

    /** @return a result for nothing to do */
    public static AppLifecycleActionsResult createNoActionNecessary() {
        return new AppLifecycleActionsResult(Status.NO_ACTION_NECESSARY, List.of());
    }

    /** @return the aggregated status */
    public Status getStatus() {
        return status;
    }

    /** @return the actions' failures */
    public List<LifecycleActionException> getFailures() {
        return failures;
    }
}
