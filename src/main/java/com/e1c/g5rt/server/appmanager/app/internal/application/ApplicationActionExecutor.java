/*
 * Runs an application's lifecycle actions on an executor in three modes: a parallel preconditions
 * check, a staged apply that sorts actions into levels and runs each level in parallel, and a
 * rollback that undoes levels in reverse order. Every submitted task enters the application
 * context for its id, reports start, finish or failure to an ActionTracker, and turns any thrown
 * exception into a LifecycleActionException on its observer, so a throwing action ends as a failed
 * result rather than an escaped error. Observers of one batch share a latch counted to the batch
 * size, and results are aggregated from those observers. When a staged level fails, or an outer
 * failure is reported, rollback runs from that level back to the first, and its result is returned
 * beside the apply result.
 */
package com.e1c.g5rt.server.appmanager.app.internal.application;

import com.e1c.annotations.Nonnull;
import com.e1c.g5.i18n.ILocalizedStringSupplier;
import com.e1c.g5rt.app.manager.lifecycle.spi.AppLifecycleActionObserver;
import com.e1c.g5rt.app.manager.lifecycle.spi.AppLifecycleActionPreconditionsCheckResult;
import com.e1c.g5rt.app.manager.lifecycle.spi.AppLifecycleActionPreconditionsObserver;
import com.e1c.g5rt.app.manager.lifecycle.spi.AppLifecycleActionsResult;
import com.e1c.g5rt.app.manager.lifecycle.spi.IAppLifecycleAction;
import com.e1c.g5rt.app.manager.lifecycle.spi.IAppLifecycleActionProvider;
import com.e1c.g5rt.app.manager.lifecycle.spi.LifecycleActionException;
import com.e1c.g5rt.appengine.core.variant.shared.ApplicationContextHolder;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.server.appmanager.app.internal.IMessageList;
import com.e1c.g5rt.utils.common.Closeable;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Reusable logic for processing lifecycle actions for application.
 */
@Component("AppManager.ApplicationActionExecutor")
public class ApplicationActionExecutor {

    /**
     * Per-instance logger; every tracker dump below is built only when debug logging is enabled.
     */
    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Executor for normal forward work, chosen whenever the rollback flag passed in is false.
     */
    @Autowired
    InternalOperationScheduler forwardRunner;

    /**
     * Separate executor chosen when the rollback flag is true, so work done during a rollback does
     * not run on the forward pool.
     */
    @Autowired
    RollbackActionRunner rollbackRunner;

    /**
     * Performs all actions check preconditions stage: runs preconditions check for all
     * actions, waits until all actions will finish with results.
     *
     * @param id application id
     * @param providers action providers
     * @param providerToAction converts each provider to its action
     * @return aggregated results
     */
    @Nonnull
    public AppLifecycleActionPreconditionsCheckResult checkPreconditions(G5ApplicationId id,
            List<IAppLifecycleActionProvider> providers,
            Function<IAppLifecycleActionProvider, IAppLifecycleAction> providerToAction) {
        // Uses the forward runner, since the rollback flag is false.
        return performPreconditions(id, providers, providerToAction, false);
    }

    /**
     * Performs all actions check preconditions stage: runs preconditions check for all
     * actions, waits until all actions will finish with results.
     *
     * @param id application id
     * @param providers action providers
     * @param providerToAction converts each provider to its action
     * @param rollback whether to use separate thread pool ({@code true}) or
     *     not ({@code false}). Use {@code true} in case of rollback.
     * @return aggregated results
     */
    @Nonnull
    public AppLifecycleActionPreconditionsCheckResult checkPreconditions(G5ApplicationId id,
            List<IAppLifecycleActionProvider> providers,
            Function<IAppLifecycleActionProvider, IAppLifecycleAction> providerToAction, boolean rollback) {
        return performPreconditions(id, providers, providerToAction, rollback);
    }

    /**
     * Performs sorted by {@link LifecycleActionOrdering lifecycle actions} stages:
     * runs all actions in parallel for each sorted by {@link
     * LifecycleActionOrdering sorted lifecycle actions}.
     *
     * @param id application id
     * @param providers action providers
     * @param providerToAction converts each provider to its action
     * @param rollback whether to use separate thread pool ({@code true}) or
     *     not ({@code false}). Use {@code true} in case of rollback.
     * @return results of actions processing and their rollbacks
     */
    public LifecycleActionsResults applyActionsStaged(G5ApplicationId id, List<IAppLifecycleActionProvider> providers,
            Function<IAppLifecycleActionProvider, IAppLifecycleAction> providerToAction, boolean rollback) {
        return performStagedActions(id, providers, providerToAction, rollback);
    }

    /**
     * Performs sorted by {@link LifecycleActionOrdering lifecycle actions} stages:
     * runs all actions in parallel for each sorted by {@link
     * LifecycleActionOrdering sorted lifecycle actions}.
     *
     * @param id application id
     * @param providers action providers
     * @param providerToAction converts each provider to its action
     * @return results of actions processing and their rollbacks
     */
    public LifecycleActionsResults applyActionsStaged(G5ApplicationId id, List<IAppLifecycleActionProvider> providers,
            Function<IAppLifecycleActionProvider, IAppLifecycleAction> providerToAction) {
        return performStagedActions(id, providers, providerToAction, false);
    }

    /**
     * Builds the result for a failure raised outside the actions themselves: it reports that
     * failure as the apply result and rolls back every level on the forward runner, starting from
     * the last level.
     */
    public LifecycleActionsResults handleOuterFailure(
            G5ApplicationId id,
            List<IAppLifecycleActionProvider> providers,
            Function<IAppLifecycleActionProvider, IAppLifecycleAction> providerToAction,
            LifecycleActionException outerFailure) {
        return handleOuterFailure(id, providers, providerToAction, outerFailure, false);
    }

    private AppLifecycleActionPreconditionsCheckResult performPreconditions(G5ApplicationId id,
            List<IAppLifecycleActionProvider> providers,
            Function<IAppLifecycleActionProvider, IAppLifecycleAction> providerToAction, boolean rollback) {
        // Both arguments are checked before the latch is sized from providers.size(), which would
        // otherwise fail with a NullPointerException.
        Preconditions.checkArgument(providers != null, "providers must not be null");
        Preconditions.checkArgument(providerToAction != null, "action must not be null");
        Executor runner = rollback ? rollbackRunner : forwardRunner;
        CountDownLatch latch = new CountDownLatch(providers.size());
        // Each action is keyed to its own observer on the shared latch; toMap throws
        // IllegalStateException if two providers map to equal actions, so an action is checked at
        // most once.
        Map<IAppLifecycleAction, AppLifecycleActionPreconditionsObserver> observers =
            providers.stream().map(providerToAction).collect(Collectors.toMap(a -> a,
                a -> AppLifecycleActionPreconditionsObserver.create(latch)));
        // All precondition checks are tracked as one batch, which is why every tracker call below
        // passes level 0.
        ActionTracker tracker = ActionTracker.ofActions(observers.keySet());
        // Tasks are only submitted here; the loop does not wait, and outcomes are gathered through
        // the observers afterwards.
        observers.forEach((action, observer) -> runner.execute(() -> {
            try (Closeable ignored = ApplicationContextHolder.enter(id)) {
                tracker.started(action, observer, 0);
                action.checkPreconditions(id, observer);
                tracker.finished(action, 0);
            } catch (Throwable failure) {
                tracker.failed(action, failure, 0);
                ILocalizedStringSupplier messageSupplier =
                    () -> IMessageList.Messages.lifecycleActionsMustNotThrowExceptions(
                        id.serializeToString(), LifecycleActionFormatter.describe(action));
                observer.failed(new LifecycleActionException(messageSupplier, failure));
            }
        }));

        // The observers are copied into an immutable list and aggregated into one result for the
        // whole check.
        var result = AppLifecycleActionPreconditionsCheckResult.createAggregatedResult(List.copyOf(observers.values()));
        if (logger.isDebugEnabled()) {
            logger.debug(tracker.dump(id));
        }
        return result;
    }

    private LifecycleActionsResults performStagedActions(G5ApplicationId id, List<IAppLifecycleActionProvider> providers,
            Function<IAppLifecycleActionProvider, IAppLifecycleAction> providerToAction, boolean rollback) {
        Preconditions.checkArgument(providers != null, "providers must not be null");
        Preconditions.checkArgument(providerToAction != null, "action must not be null");
        // The same executor choice is used for the apply and passed on to any rollback triggered
        // by a failing level.
        Executor runner = rollback ? rollbackRunner : forwardRunner;
        List<IAppLifecycleAction> converted = providers.stream().map(providerToAction).collect(Collectors.toList());
        // Sorting yields a list of levels, each a set of actions that run in parallel; a level
        // starts only after the previous one was aggregated without failure.
        List<Set<IAppLifecycleAction>> sorted = LifecycleActionOrdering.sortActions(converted);
        ActionTracker tracker = ActionTracker.ofLevels(sorted);

        List<AppLifecycleActionObserver> applyResults = new ArrayList<>();
        for (int levelIndex = 0; levelIndex < sorted.size(); levelIndex++) {
            // Copy of the loop index that the task lambda can capture, since a lambda cannot
            // capture the changing loop variable.
            int executionLevel = levelIndex;
            Set<IAppLifecycleAction> actionLayer = sorted.get(levelIndex);

            // A fresh latch per level, counted to that level's size, ties the level's observers
            // together.
            CountDownLatch latch = new CountDownLatch(actionLayer.size());
            List<AppLifecycleActionObserver> levelResults = new ArrayList<>();
            for (IAppLifecycleAction action : actionLayer) {
                AppLifecycleActionObserver createdObserver = AppLifecycleActionObserver.create(latch);
                levelResults.add(createdObserver);
                runner.execute(() -> {
                    try (Closeable ignored = ApplicationContextHolder.enter(id)) {
                        tracker.started(action, createdObserver, executionLevel);
                        action.perform(id, createdObserver);
                        tracker.finished(action, executionLevel);
                    } catch (Throwable actionFailure) {
                        tracker.failed(action, actionFailure, executionLevel);
                        ILocalizedStringSupplier messageSupplier =
                            () -> IMessageList.Messages.lifecycleActionsMustNotThrowExceptions(
                                id.serializeToString(), LifecycleActionFormatter.describe(action));
                        createdObserver.failed(new LifecycleActionException(messageSupplier, actionFailure));
                    }
                });
            }

            // Observers of every level run so far are kept, so the final or failure result covers
            // all applied actions, not just the current level.
            applyResults.addAll(levelResults);

            AppLifecycleActionsResult levelResult = AppLifecycleActionsResult.createAggregatedResult(levelResults);
            // The first failing level stops the apply: later levels are never started and rollback
            // begins.
            if (levelResult.getStatus().equals(AppLifecycleActionsResult.Status.FAILED)) {
                if (logger.isDebugEnabled()) {
                    logger.debug(tracker.dump(id));
                }
                AppLifecycleActionsResult rollbackResult = null;
                try {
                    // The failing level itself is passed as the starting point, so its actions are
                    // rolled back too; with levels [A], [B, C], [D] and a failure in [B, C],
                    // rollback runs [B, C] and then [A].
                    rollbackResult = rollback(id, sorted, actionLayer, rollback);
                } catch (Throwable failure) {
                    // A rollback that throws is only logged, and the result then carries a null
                    // rollback part.
                    logger.error("Unexpected exception. Cannot rollback actions.", failure);
                }

                AppLifecycleActionsResult aggregated = AppLifecycleActionsResult.createAggregatedResult(applyResults);

                return new LifecycleActionsResults(
                        aggregated,
                        rollbackResult);
            }
        }

        AppLifecycleActionsResult aggregated = AppLifecycleActionsResult.createAggregatedResult(applyResults);

        if (logger.isDebugEnabled()) {
            logger.debug(tracker.dump(id));
        }
        // A successful run has no rollback part, so the second value is null.
        return new LifecycleActionsResults(aggregated, null);
    }

    private LifecycleActionsResults handleOuterFailure(G5ApplicationId applicationId,
            List<IAppLifecycleActionProvider> providers,
            Function<IAppLifecycleActionProvider, IAppLifecycleAction> providerToAction,
            LifecycleActionException outerFailure, boolean rollback) {
        // Actions are sorted the same way as in the staged apply, so rollback undoes them in the
        // reverse of their apply order.
        List<IAppLifecycleAction> actions = providers.stream().map(providerToAction).collect(Collectors.toList());
        List<Set<IAppLifecycleAction>> levels = LifecycleActionOrdering.sortActions(actions);

        ActionTracker tracker = ActionTracker.ofLevels(levels);
        if (logger.isDebugEnabled()) {
            logger.debug(tracker.dump(applicationId));
        }

        // perform rollback from the last layer
        AppLifecycleActionsResult rollbackResult = null;
        try {
            // With no providers the level list is empty, this lookup throws, and the catch below
            // logs it and leaves rollbackResult null.
            Set<IAppLifecycleAction> lastLevel = levels.get(levels.size() - 1);
            rollbackResult = rollback(applicationId, levels, lastLevel, rollback);
        } catch (Throwable failure) {
            logger.error("Unexpected exception. Cannot rollback actions.", failure);
        }
        return new LifecycleActionsResults(
            AppLifecycleActionsResult.createForOuterFailure(outerFailure),
            rollbackResult);
    }

    /**
     * Undoes the levels from the given one back to the first: indexOf finds its position, the
     * prefix up to and including it is reversed, and each reversed level runs in parallel on the
     * chosen executor.
     */
    private AppLifecycleActionsResult rollback(G5ApplicationId applicationId,
            List<Set<IAppLifecycleAction>> allLevels, Set<IAppLifecycleAction> level, boolean rollback) {
        Executor runner = rollback ? rollbackRunner : forwardRunner;
        int rollbackToLevel = allLevels.indexOf(level);

        // The upper bound is index plus one so that the starting level is included; for index 1
        // the prefix is levels 0 and 1, reversed to 1 then 0.
        List<Set<IAppLifecycleAction>> reversedLayers = new ArrayList<>(
            allLevels.subList(0, (rollbackToLevel + 1)));
        Collections.reverse(reversedLayers);
        // Levels are tracked in reversed order, so tracker level 0 here is the last level that was
        // applied.
        ActionTracker tracker = ActionTracker.ofRollbackLevels(reversedLayers);

        // Observers accumulate across all levels, so each per-level aggregation and the final
        // result cover every rollback started so far.
        List<AppLifecycleActionObserver> rollbackResults = new ArrayList<>();
        for (int levelIndex = 0; levelIndex < reversedLayers.size(); levelIndex++) {
            int executionLevel = levelIndex;
            Set<IAppLifecycleAction> actionLayer = reversedLayers.get(levelIndex);

            CountDownLatch latch = new CountDownLatch(actionLayer.size());
            for (IAppLifecycleAction action : actionLayer) {
                AppLifecycleActionObserver createdObserver = AppLifecycleActionObserver.create(latch);
                rollbackResults.add(createdObserver);
                runner.execute(() -> {
                    try (Closeable ignored = ApplicationContextHolder.enter(applicationId)) {
                        tracker.started(action, createdObserver, executionLevel);
                        action.rollback(applicationId, createdObserver);
                        tracker.finished(action, executionLevel);
                    } catch (Throwable failure) {
                        tracker.failed(action, failure, executionLevel);
                        ILocalizedStringSupplier messageSupplier =
                            () -> IMessageList.Messages.lifecycleActionsMustNotThrowExceptions(
                                applicationId.serializeToString(), LifecycleActionFormatter.describe(action));
                        createdObserver.failed(new LifecycleActionException(messageSupplier, failure));
                    }
                });
            }
            // The level is waited for, so it is undone before the next lower level starts.
            AppLifecycleActionsResult.createAggregatedResult(rollbackResults);
        }

        // Final result over all rolled-back actions, including those of earlier levels.
        AppLifecycleActionsResult rollbackResult = AppLifecycleActionsResult.createAggregatedResult(rollbackResults);
        if (logger.isDebugEnabled()) {
            logger.debug(tracker.dumpRollback(applicationId));
        }
        return rollbackResult;
    }
}
