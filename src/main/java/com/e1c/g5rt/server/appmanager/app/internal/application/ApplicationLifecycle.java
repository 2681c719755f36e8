/*
 * Drives an application's state transitions together with the lifecycle actions of every injected
 * IAppLifecycleActionProvider. Each public method picks a target ApplicationStateType and,
 * usually, one provider action, then hands them to one of three private engines. runAction only
 * checks preconditions, runStep applies the actions in stages and maps a failure to an error
 * state, and runPhases wraps the action in optional before and after hooks that each have their
 * own undo step. Every path returns an ApplicationActionOutcome that carries the resulting state
 * together with the action results or an exception. IllegalApplicationStateException from a
 * transition is rethrown to the caller, while most other failures become unsuccessful outcomes.
 */
package com.e1c.g5rt.server.appmanager.app.internal.application;

import static com.e1c.chassis.gears.base.GearsPreconditions.checkArgument;
import static com.e1c.g5rt.app.manager.domain.application.ApplicationStateType.CONVERSION_ERROR;
import static com.e1c.g5rt.app.manager.domain.application.ApplicationStateType.CONVERTING;
import static com.e1c.g5rt.app.manager.domain.application.ApplicationStateType.DELETED;
import static com.e1c.g5rt.app.manager.domain.application.ApplicationStateType.DELETE_ERROR;
import static com.e1c.g5rt.app.manager.domain.application.ApplicationStateType.DELETING;
import static com.e1c.g5rt.app.manager.domain.application.ApplicationStateType.DYNAMIC_UPDATE;
import static com.e1c.g5rt.app.manager.domain.application.ApplicationStateType.INITIALIZATION_ERROR;
import static com.e1c.g5rt.app.manager.domain.application.ApplicationStateType.INITIALIZING;
import static com.e1c.g5rt.app.manager.domain.application.ApplicationStateType.POST_UPDATING;
import static com.e1c.g5rt.app.manager.domain.application.ApplicationStateType.PRE_UPDATING;
import static com.e1c.g5rt.app.manager.domain.application.ApplicationStateType.RUNNING;
import static com.e1c.g5rt.app.manager.domain.application.ApplicationStateType.STARTING;
import static com.e1c.g5rt.app.manager.domain.application.ApplicationStateType.STOPPED;
import static com.e1c.g5rt.app.manager.domain.application.ApplicationStateType.STOPPING;
import static com.e1c.g5rt.app.manager.domain.application.ApplicationStateType.UPDATE_ERROR;
import static com.e1c.g5rt.app.manager.domain.application.ApplicationStateType.UPDATING;
import static com.e1c.g5rt.server.appmanager.app.internal.IMessageList.Messages;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.chassis.app.lifecycle.api.Activate;
import com.e1c.chassis.app.lifecycle.api.LifecycleGroup;
import com.e1c.g5rt.app.manager.domain.application.ApplicationState;
import com.e1c.g5rt.app.manager.domain.application.ApplicationStateType;
import com.e1c.g5rt.app.manager.domain.application.IllegalApplicationStateException;
import com.e1c.g5rt.app.manager.lifecycle.spi.AppLifecycleActionPreconditionsCheckResult;
import com.e1c.g5rt.app.manager.lifecycle.spi.AppLifecycleActionsResult;
import com.e1c.g5rt.app.manager.lifecycle.spi.AppLifecycleActionsResult.Status;
import com.e1c.g5rt.app.manager.lifecycle.spi.IAppLifecycleAction;
import com.e1c.g5rt.app.manager.lifecycle.spi.IAppLifecycleActionProvider;
import com.e1c.g5rt.app.manager.lifecycle.spi.LifecycleActionException;
import com.e1c.g5rt.app.manager.lifecycle.spi.NopActions.NopStopAction;
import com.e1c.g5rt.app.manager.lifecycle.spi.NopActions.NopStopFastAction;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationInternalException;
import com.e1c.g5rt.server.appmanager.app.api.application.LocalizedApplicationException;
import com.e1c.g5rt.server.instance.lifecycle.LifecycleLogs;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component(value = "AppManager.ApplicationLifecycle")
public class ApplicationLifecycle {
    /**
     * Used only by the stop methods, to warn about failed attempts. Startup checks write their
     * debug output through LifecycleLogs.logger instead.
     */
    private final Logger log = LoggerFactory.getLogger(this.getClass());
    /**
     * Runs one provider action over the whole provider list and reports a primary result plus,
     * where one is produced, a secondary (rollback) result. Spring field injection runs after
     * construction, so it replaces the initializer's instance when this class is
     * container-managed.
     */
    @Autowired
    private ApplicationActionExecutor lifecycleActions = new ApplicationActionExecutor();

    /**
     * Every registered provider bean. Each executor call in this class receives this list, so an
     * action always runs across all providers, not just one.
     */
    @Autowired
    private List<IAppLifecycleActionProvider> lifecycleProviders;

    /**
     * Runs when the AppEngine-Init group activates and requires each provider to define stop and
     * stopFast together or neither. The first provider with only one of them triggers an
     * IllegalArgumentException naming its class. For example, a provider with a real stop action
     * but a NopStopFastAction fails the second branch.
     */
    @Activate
    @LifecycleGroup("AppEngine-Init")
    void checkStopActions() {
        LifecycleLogs.logger.debug("IAppLifecycleActionProviders will be checked for stop/stopFast actions existence.");

        for (IAppLifecycleActionProvider provider : lifecycleProviders) {
            IAppLifecycleActionProvider.IStopAction stopAction = provider.stop();
            IAppLifecycleActionProvider.IStopFastAction stopFastAction = provider.stopFast();
            // Both are no-ops, so the provider takes no part in stopping and passes the check.
            if (stopAction instanceof NopStopAction && stopFastAction instanceof NopStopFastAction) {
                continue;
            }
            if (stopAction instanceof NopStopAction && !(stopFastAction instanceof NopStopFastAction)) {
                LifecycleLogs.logger.debug("{} has a stopFast action but doesn't have a stop action. Either both or none must exists.", provider.getClass().getName());
                throw new IllegalArgumentException(Messages.inconsistentStopStopFast(provider.getClass().getName()));
            } else if (!(stopAction instanceof NopStopAction) && stopFastAction instanceof NopStopFastAction) {
                LifecycleLogs.logger.debug("{} has a stop action but doesn't have a stopFast action. Either both or none must exists.", provider.getClass().getName());
                throw new IllegalArgumentException(Messages.inconsistentStopStopFast(provider.getClass().getName()));
            }
        }
        LifecycleLogs.logger.debug("All IAppLifecycleActionProviders have been checked.");
    }

    /**
     * Creates the initial state for the id. A null id is rejected by checkArgument before
     * registration is attempted.
     */
    @Nonnull
    public ApplicationState registerState(G5ApplicationId id) {
        checkArgument(id != null, "applicationId must not be null");
        return ApplicationState.register(id);
    }

    /**
     * Checks initialize preconditions only and applies no action. The state moves to INITIALIZING
     * unless the preconditions fail, in which case the original state is returned with the check
     * result.
     */
    @Nonnull
    public ApplicationActionOutcome initializeApplication(ApplicationState state) {
        return runAction(state, INITIALIZING, IAppLifecycleActionProvider::initialize, false);
    }

    @Nonnull
    public ApplicationActionOutcome preUpdate(ApplicationState state, Runnable afterInitialize) {
        // initialize runs on the way to PRE_UPDATING, and afterInitialize runs only after it
        // succeeds. A failure ends in INITIALIZATION_ERROR.
        return runStep(state, PRE_UPDATING, IAppLifecycleActionProvider::initialize, INITIALIZATION_ERROR, null, afterInitialize, false);
    }

    @Nonnull
    public ApplicationActionOutcome initializeAndStop(ApplicationState state, Runnable afterInitialize) {
        // afterInitialize runs only after initialize succeeds. A failure ends in
        // INITIALIZATION_ERROR instead of STOPPED.
        return runStep(state, STOPPED, IAppLifecycleActionProvider::initialize, INITIALIZATION_ERROR, null, afterInitialize, false);
    }

    /**
     * Checks start preconditions only. On success the state moves to STARTING; if the
     * preconditions fail, the state stays as it is.
     */
    @Nonnull
    public ApplicationActionOutcome startApplication(ApplicationState state) {
        return runAction(state, STARTING, IAppLifecycleActionProvider::start, false);
    }

    /**
     * Applies the start actions in stages. Success moves the state to RUNNING, and a FAILED
     * primary result moves it to STOPPED with the result attached. The failure path throws only
     * when even the move to STOPPED fails.
     */
    @Nonnull
    public ApplicationActionOutcome runApplication(ApplicationState state) {
        // Computed before any start action runs, so an illegal move to RUNNING throws before
        // providers are touched.
        ApplicationState runningState = state.nextState(RUNNING);
        LifecycleActionsResults result = lifecycleActions.applyActionsStaged(state.getApplicationId(), lifecycleProviders, IAppLifecycleActionProvider::start);

        if (AppLifecycleActionsResult.Status.FAILED.equals(result.getPrimaryResult().getStatus())) {
            try {
                return ApplicationActionOutcome.ofActionsResult(state.nextState(STOPPED), result);
            } catch (IllegalApplicationStateException exception) {
                LocalizedApplicationException exc = new LocalizedApplicationException(exception::getLocalizedMessage, exception);
                result.getPrimaryResult().getFailures().forEach(exc::addSuppressed);
                // A failed applyActionsStaged result must carry a rollback result. Without one an
                // IllegalStateException is thrown with exc suppressed in it.
                requireWithFailures(result.getSecondaryResult() != null,
                        "result.getSecondaryResult() must not be null", List.of(exc));
                if (Status.FAILED == result.getSecondaryResult().getStatus()) {
                    result.getSecondaryResult().getFailures().forEach(exc::addSuppressed);
                }
                throw exc;
            } catch (Throwable throwable) {
                // Wraps the unexpected error under the cannot-fail-start message and attaches the
                // same primary and rollback failures as the branch above.
                LocalizedApplicationException exc = new LocalizedApplicationException(
                        () -> Messages.cannotFailStart(state.getApplicationId()), throwable);
                result.getPrimaryResult().getFailures().forEach(exc::addSuppressed);
                requireWithFailures(result.getSecondaryResult() != null,
                        "result.getSecondaryResult() must not be null", List.of(exc));
                if (Status.FAILED == result.getSecondaryResult().getStatus()) {
                    result.getSecondaryResult().getFailures().forEach(exc::addSuppressed);
                }
                throw exc;
            }
        } else {
            return ApplicationActionOutcome.ofActionsResult(runningState, result);
        }
    }

    /**
     * Checks stop preconditions only. On success the state moves to STOPPING; otherwise it is left
     * unchanged.
     */
    @Nonnull
    public ApplicationActionOutcome stopApplication(ApplicationState state) {
        return runAction(state, STOPPING, IAppLifecycleActionProvider::stop, false);
    }

    /**
     * Tries a normal stop straight to STOPPED with no error state, so a failure leaves the state
     * as it was. The failure is logged but not returned. A stopFast attempt then runs, and its
     * outcome is returned whether or not it succeeded. An exception from the second attempt is
     * logged and rethrown.
     */
    @Nonnull
    public ApplicationActionOutcome stopWithRetry(ApplicationState state) {
        try {
            // runStep turns most failures into an unsuccessful outcome, so the catch below mainly
            // sees IllegalApplicationStateException or errors raised while resolving the state.
            ApplicationActionOutcome stopResult = runActionNoRollback(state, STOPPED,
                    IAppLifecycleActionProvider::stop, false);

            if (stopResult.isSuccessful()) {
                return stopResult;
            }

            log.warn(Messages.cannotStopApplicationWithRetry(state.getApplicationId()),
                    stopResult.getProblems());
        } catch (Throwable throwable) {
            log.warn(Messages.cannotStopApplicationWithRetry(state.getApplicationId()), throwable);
        }

        try {
            // fast is true here, so the executor receives the fast flag for the stopFast actions.
            ApplicationActionOutcome stopFastResult = runActionNoRollback(state, STOPPED,
                    IAppLifecycleActionProvider::stopFast, true);
            if (!stopFastResult.isSuccessful()) {
                log.warn(Messages.cannotStopFastApplication(state.getApplicationId()),
                        stopFastResult.getProblems());
            }

            return stopFastResult;
        } catch (Throwable throwable) {
            log.warn(Messages.cannotStopFastApplication(state.getApplicationId()), throwable);
            throw throwable;
        }
    }

    /**
     * Checks stopFast preconditions with the fast flag and moves to STOPPING unless they fail.
     */
    @Nonnull
    public ApplicationActionOutcome stopFastApplication(ApplicationState state) {
        return runAction(state, STOPPING, IAppLifecycleActionProvider::stopFast, true);
    }

    /**
     * Runs stopFast directly to STOPPED, with no preceding normal stop and no error state. An
     * unsuccessful outcome is logged and returned, and an exception is logged and rethrown.
     */
    @Nonnull
    public ApplicationActionOutcome forceStopApplication(ApplicationState state) {
        try {
            ApplicationActionOutcome forceStopResult = runActionNoRollback(state, STOPPED,
                    IAppLifecycleActionProvider::stopFast, true);

            if (!forceStopResult.isSuccessful()) {
                log.warn(Messages.cannotStopFastApplication(state.getApplicationId()),
                        forceStopResult.getProblems());
            }

            return forceStopResult;
        } catch (Throwable th) {
            log.warn(Messages.cannotStopFastApplication(state.getApplicationId()), th);
            throw th;
        }
    }

    /**
     * rollbackTypeFor is evaluated as an argument before runStep starts. An unsupported
     * preUpdateState such as RUNNING therefore throws IllegalArgumentException before any
     * transition. With no action, runStep moves to PRE_UPDATING and then runs task. A task failure
     * lands in the rollback type, for example UPDATE_ERROR when preUpdateState is INITIALIZING.
     */
    public ApplicationActionOutcome transit(ApplicationState state, ApplicationStateType preUpdateState, Runnable task) {
        return runStep(state, PRE_UPDATING, null, rollbackTypeFor(preUpdateState), null, task, false);
    }

    /**
     * Checks update preconditions. On PRECONDITIONS_FAILED, or when the check or beforeUpdating
     * throws, the state moves to the rollback type of preUpdateState and the outcome carries the
     * failure. beforeUpdating runs only after a passing check and before the move to UPDATING.
     */
    public ApplicationActionOutcome runUpdate(ApplicationState state, ApplicationStateType preUpdateState, Runnable beforeUpdating) {
        try {
            AppLifecycleActionPreconditionsCheckResult result = lifecycleActions.checkPreconditions(state.getApplicationId(), lifecycleProviders, IAppLifecycleActionProvider::update);
            // Failed preconditions go to the rollback type: STOPPED for a STOPPED preUpdateState,
            // UPDATE_ERROR for INITIALIZING or UPDATE_ERROR. The outcome keeps the check result.
            if (result.getStatus().equals(AppLifecycleActionPreconditionsCheckResult.Status.PRECONDITIONS_FAILED)) {
                ApplicationState newState = state.nextState(rollbackTypeFor(preUpdateState));
                return ApplicationActionOutcome.ofCheckResult(newState, result);
            } else {
                // beforeUpdating is optional. When it is present, an exception from it skips the
                // move to UPDATING and falls into the generic catch below.
                if (beforeUpdating != null)
                    beforeUpdating.run();
                ApplicationState newState = state.nextState(UPDATING);
                return ApplicationActionOutcome.ofCheckResult(newState, result);
            }
        } catch (IllegalApplicationStateException e) {
            // Allow illegal application state exceptions to be handled outside
            throw e;
        } catch (Exception e) {
            // rollbackTypeFor runs only on failure paths in this method. An unsupported
            // preUpdateState is therefore not rejected when the update proceeds, and it surfaces
            // here as an IllegalArgumentException.
            ApplicationState newState = state.nextState(rollbackTypeFor(preUpdateState));
            return ApplicationActionOutcome.ofCheckResult(newState,
                    AppLifecycleActionPreconditionsCheckResult.createExternalFailure(
                            List.of(new LifecycleActionException(e::getLocalizedMessage, e))));
        }
    }

    /**
     * Moves to UPDATING without running any precondition check, reporting no action necessary.
     */
    public ApplicationActionOutcome skipUpdate(ApplicationState state) {
        ApplicationState newState = state.nextState(UPDATING);
        return ApplicationActionOutcome.ofCheckResult(newState, AppLifecycleActionPreconditionsCheckResult.createNoActionNecessary());
    }

    /**
     * The error and rollback states are the same here, so every failure path ends in the rollback
     * type of preUpdateState. afterUpdate runs after the update actions and has no undo
     * hook. If it fails, the state goes straight to the error state without rolling back the
     * provider update.
     */
    @Nonnull
    public ApplicationActionOutcome postUpdate(ApplicationState state, ApplicationStateType preUpdateState, Runnable afterUpdate) {
        ApplicationStateType rollbackType = rollbackTypeFor(preUpdateState);
        // No before hooks are passed, so runPreliminary returns null and stage 1 of runPhases does
        // nothing.
        return runPhases(state, POST_UPDATING, IAppLifecycleActionProvider::update, rollbackType, rollbackTypeFor(preUpdateState), null, null,
                afterUpdate, null);
    }

    /**
     * With undoAfterUpdate null this behaves like postUpdate. Otherwise a failure of
     * afterUpdate runs undoAfterUpdate and then rolls back the provider update actions.
     */
    @Nonnull
    public ApplicationActionOutcome updateWithRollback(ApplicationState state, ApplicationStateType preUpdateState,
                                                       Runnable afterUpdate, @Nullable Runnable undoAfterUpdate) {
        ApplicationStateType rollbackType = rollbackTypeFor(preUpdateState);
        // Same hooks as postUpdate except undoAfterUpdate, which runAfterPhase runs first when
        // afterUpdate throws.
        return runPhases(state, POST_UPDATING, IAppLifecycleActionProvider::update, rollbackType, rollbackTypeFor(preUpdateState), null, null,
                afterUpdate, undoAfterUpdate);
    }

    /**
     * With no action and no hooks, runPhases reduces to moving to DYNAMIC_UPDATE with a no-action
     * result.
     */
    @Nonnull
    public ApplicationActionOutcome dynamicUpdateState(ApplicationState state) {
        return runPhases(state, DYNAMIC_UPDATE, null, RUNNING, RUNNING, null, null, null, null);
    }

    /**
     * Applies dynamicUpdate actions and targets RUNNING. Both the error and rollback states are
     * RUNNING, so a failure still ends in RUNNING, and the outcome carries the failed results.
     */
    @Nonnull
    public ApplicationActionOutcome dynamicUpdate(ApplicationState state) {
        return runPhases(state, RUNNING, IAppLifecycleActionProvider::dynamicUpdate, RUNNING, RUNNING, null, null,
                null, null);
    }

    /**
     * No action or hook runs, so the only work is the move to POST_UPDATING. Failures other than
     * IllegalApplicationStateException resolve to UPDATE_ERROR.
     */
    public ApplicationActionOutcome updateError(ApplicationState state) {
        return runStep(state, POST_UPDATING, null, UPDATE_ERROR, null, null, false);
    }

    @Nonnull
    public ApplicationActionOutcome finishUpdate(ApplicationState state, Runnable afterFinish) {
        // Moves to STOPPED first and then runs afterFinish. An exception from afterFinish yields
        // an UPDATE_ERROR outcome.
        return runStep(state, STOPPED, null, UPDATE_ERROR, null, afterFinish, false);
    }

    /**
     * Asks the executor to roll back the update actions because of an external error. The final
     * state depends only on retainOldData: STOPPED when it is true, UPDATE_ERROR when it is false.
     * The rollback outcome does not change it.
     */
    @Nonnull
    public ApplicationActionOutcome rollbackUpdate(ApplicationState state, boolean retainOldData, ApplicationInternalException error) {
        LifecycleActionsResults rollbackResult = lifecycleActions.handleOuterFailure(state.getApplicationId(),
                lifecycleProviders, IAppLifecycleActionProvider::update, new LifecycleActionException(error::getLocalizedMessage, error)
        );

        switch (rollbackResult.getSecondaryResult().getStatus()) {
            case NO_ACTION_NECESSARY:
            case SUCCESS:
                return ApplicationActionOutcome.ofLifecycleException(retainOldData ?
                      state.nextState(STOPPED) : state.nextState(UPDATE_ERROR),
                        error);

            case FAILED:
            case INTERRUPTED:
                // The rollback failures are added to the caller's error as suppressed exceptions,
                // so the returned exception reports both the update error and the failed rollback.
                rollbackResult.getSecondaryResult().getFailures().forEach(error::addSuppressed);
                return ApplicationActionOutcome.ofLifecycleException(retainOldData ?
                          state.nextState(STOPPED) : state.nextState(UPDATE_ERROR),
                        error);

            // Any rollback status outside the four handled above is rejected rather than mapped to
            // a state.
            default:
                throw new UnsupportedOperationException("Unsupported rollback result state: " + rollbackResult.getSecondaryResult().getStatus());
        }
    }

    /**
     * Checks delete preconditions only and moves to DELETING unless they fail.
     */
    @Nonnull
    public ApplicationActionOutcome deleteApplication(ApplicationState state) {
        return runAction(state, DELETING, IAppLifecycleActionProvider::delete, false);
    }

    @Nonnull
    public ApplicationActionOutcome deleteWithCallback(ApplicationState state, Runnable deleteApplicationFiles) {
        // Applies the delete actions, moves to DELETED, and then runs deleteApplicationFiles. A
        // failed action or a callback exception ends in DELETE_ERROR.
        return runStep(state, DELETED, IAppLifecycleActionProvider::delete, DELETE_ERROR, null, deleteApplicationFiles, false);
    }

    @Nonnull
    public ApplicationActionOutcome convertApplication(ApplicationState state) {
        // Checks convert preconditions only and moves to CONVERTING unless they fail.
        return runAction(state, CONVERTING, IAppLifecycleActionProvider::convert, false);
    }

    @Nonnull
    public ApplicationActionOutcome convertWithError(ApplicationState state) {
        // Applies the convert actions with STOPPED as the target and CONVERSION_ERROR as the state
        // for any failure.
        return runActionWithError(state, STOPPED, IAppLifecycleActionProvider::convert, CONVERSION_ERROR);
    }

    /**
     * No provider action is applied here; only preconditions are evaluated. A PRECONDITIONS_FAILED
     * status returns the unchanged state, and any other status returns the next state. Both carry
     * the check result.
     */
    @Nonnull
    private ApplicationActionOutcome runAction(ApplicationState state, ApplicationStateType next,
                                               Function<IAppLifecycleActionProvider, IAppLifecycleAction> action, boolean fast) {
        AppLifecycleActionPreconditionsCheckResult result = lifecycleActions.checkPreconditions(state.getApplicationId(), lifecycleProviders, action, fast);
        return ApplicationActionOutcome.ofCheckResult((result.getStatus().equals(AppLifecycleActionPreconditionsCheckResult.Status.PRECONDITIONS_FAILED))
                ? state : state.nextState(next), result);
    }

    @Nonnull
    private ApplicationActionOutcome runActionNoRollback(ApplicationState state, ApplicationStateType next,
                                                         Function<IAppLifecycleActionProvider, IAppLifecycleAction> action, boolean fast) {
        // A null errorState makes resolveState return the original state, so a failed action
        // leaves the state where it was.
        return runStep(state, next, action, null, null, null, fast);
    }

    @Nonnull
    private ApplicationActionOutcome runActionWithError(ApplicationState state, ApplicationStateType next,
                                                        Function<IAppLifecycleActionProvider, IAppLifecycleAction> action, ApplicationStateType errorState) {
        return runStep(state, next, action, errorState, null, null, false);
    }

    /**
     * Order matters. The move to next is made first, so an illegal transition throws before pre
     * runs or any action is applied. Then pre runs, the actions are applied, and post runs only if
     * the actions did not fail. The newState computed first is discarded on failure. For example,
     * in deleteWithCallback, a RuntimeException from the callback yields DELETE_ERROR and a
     * failedToTransit ApplicationInternalException.
     */
    @Nonnull
    private ApplicationActionOutcome runStep(ApplicationState state, ApplicationStateType next,
                                             Function<IAppLifecycleActionProvider, IAppLifecycleAction> action, @Nullable ApplicationStateType errorState,
                                             @Nullable Runnable pre, @Nullable Runnable post, boolean fast) {
        try {
            ApplicationState newState = state.nextState(next);
            if (pre != null)
                pre.run();

            LifecycleActionsResults result;
            if (action != null) {
                result = lifecycleActions.applyActionsStaged(state.getApplicationId(), lifecycleProviders, action, fast);
                // Only a FAILED primary result diverts to the error state. Any other status
                // continues to post and to next.
                if (AppLifecycleActionsResult.Status.FAILED.equals(result.getPrimaryResult().getStatus())) {
                    return ApplicationActionOutcome.ofActionsResult(resolveStateWithResults(state, errorState, result), result);
                }
            } else {
                // Without an action, a no-action result stands in as the primary result, with no
                // secondary result.
                result = new LifecycleActionsResults(AppLifecycleActionsResult.createNoActionNecessary(), null);
            }

            if (post != null)
                post.run();

            return ApplicationActionOutcome.ofActionsResult(newState, result);

        } catch (IllegalApplicationStateException exception) {
            // Allow application state exceptions to be handled outside
            throw exception;
        } catch (ApplicationInternalException e) {
            // The error state is not entered again when the state is already in it. A null
            // errorState keeps the state unchanged, and the exception is kept as is.
            ApplicationState newState = (state.getState() == errorState) ? state : resolveState(state, errorState, List.of(e));
            return ApplicationActionOutcome.ofLifecycleException(newState, e);
        } catch (Throwable e) {
            // Other throwables, including an IllegalStateException from resolveStateWithResults,
            // are wrapped with a message naming the source and target states.
            ApplicationState newState = (state.getState() == errorState) ? state : resolveState(state, errorState, List.of(e));
            return ApplicationActionOutcome.ofLifecycleException(newState,
                    new ApplicationInternalException(
                            () -> Messages.failedToTransit(state.getApplicationId(), state.getState(), next), e));
        }
    }

    /**
     * Runs three stages: the before hook, the provider action, and the after hook. Each stage
     * returns early with its own outcome when it fails, and later failures undo the earlier stages
     * in reverse order. Full undo ends in rollbackState, and any undo failure ends in errorState.
     * When every stage succeeds, the stage 2 outcome is returned.
     */
    @Nonnull
    private ApplicationActionOutcome runPhases(ApplicationState state, ApplicationStateType next,
                                               @Nullable Function<IAppLifecycleActionProvider, IAppLifecycleAction> action, ApplicationStateType errorState,
                                               ApplicationStateType rollbackState,
                                               @Nullable Runnable primaryBefore,
                                               @Nullable Runnable rollbackBefore,
                                               @Nullable Runnable primaryAfter,
                                               @Nullable Runnable rollbackAfter) {
        // These checks come before any transition, so misuse is rejected with the state untouched.
        if (primaryBefore == null && rollbackBefore != null) {
            throw new IllegalArgumentException(
                    "rollbackBefore must be null when before is null.");
        }
        if (primaryAfter == null && rollbackAfter != null) {
            throw new IllegalArgumentException(
                    "rollbackAfter must be null when after is null.");
        }

        // The result is discarded. The call still makes an illegal move to next throw before any
        // hook or action runs.
        state.nextState(next);

        // Stage 1: Pre-condition
        @Nullable ApplicationActionOutcome precondition = runPreliminary(state, errorState, rollbackState, primaryBefore, rollbackBefore);
        if (precondition != null) {
            return precondition;
        }

        // Stage 2: Primary action
        @Nonnull ApplicationActionOutcome primaryAction = runActionWithRollback(state, next, action, errorState, rollbackState, primaryBefore,
                rollbackBefore);
        // An unsuccessful stage 2 outcome is returned as is, so the after hook never runs after a
        // failed action.
        if (!primaryAction.isSuccessful()) {
            return primaryAction;
        }

        // Stage 3: Post-action
        @Nullable ApplicationActionOutcome postAction = runAfterPhase(state, next, action, primaryAction, errorState, rollbackState,
                primaryBefore, rollbackBefore, primaryAfter, rollbackAfter);
        if (postAction != null) {
            return postAction;
        }

        // Default return value in case no issues occurred
        return primaryAction;
    }

    /**
     * Returns null when there is no after hook or it succeeds. On failure, rollbackAfter runs
     * first, then the provider rollback via handleOuterFailure, then rollbackBefore. Any undo
     * failure stops the chain in errorState. For example: afterUpdate throws, undoAfterUpdate
     * succeeds, provider rollback returns SUCCESS, and primaryBefore is null, so the result is
     * rollbackState.
     */
    @Nullable
    private ApplicationActionOutcome runAfterPhase(ApplicationState state, ApplicationStateType next,
                                                   @Nullable Function<IAppLifecycleActionProvider, IAppLifecycleAction> action,
                                                   ApplicationActionOutcome primaryAction, ApplicationStateType errorState,
                                                   ApplicationStateType rollbackState, @Nullable Runnable primaryBefore,
                                                   @Nullable Runnable rollbackBefore, @Nullable Runnable primaryAfter, @Nullable Runnable rollbackAfter) {
        if (primaryAfter == null) {
            return null;
        }

        // Only Exception is caught here, so an Error from the hook propagates out of runPhases.
        try {
            primaryAfter.run();
        } catch (Exception e) {
            // Rollback second phase
            if (rollbackAfter == null) {
                // No rollback for post-processing - transit to error
                return transitToError(state, errorState, e);
            }

            try {
                rollbackAfter.run();
            } catch (Exception errorOfRollback) {
                // The original failure stays the main exception, and the rollback failure is
                // attached to it.
                e.addSuppressed(errorOfRollback);
                return transitToError(state, errorState, e);
            }

            // Rollback first phase
            if (action != null) {
                LifecycleActionsResults rollbackActionResult =
                        lifecycleActions.handleOuterFailure(state.getApplicationId(), lifecycleProviders,
                                action, new LifecycleActionException(e::getLocalizedMessage, e));
                // A FAILED or INTERRUPTED provider rollback ends in errorState. The outcome
                // combines the stage 2 results with this rollback result.
                if ((rollbackActionResult.getSecondaryResult().getStatus() != Status.NO_ACTION_NECESSARY)
                        && (rollbackActionResult.getSecondaryResult().getStatus() != Status.SUCCESS)) {
                    return transitAfterRollback(state, primaryAction, errorState,
                            e, rollbackActionResult);
                }
            }

            // Nothing ran in stage 1, so provider rollback completes the undo.
            if (primaryBefore == null) {
                // Successfully applied gear rollback
                return transitToError(state, rollbackState, e);
            }

            if (rollbackBefore != null) {
                try {
                    rollbackBefore.run();
                    return transitToError(state, rollbackState, e);
                } catch (Exception errorInPreliminary) {
                    e.addSuppressed(errorInPreliminary);
                    return transitToError(state, errorState, e);
                }
            } else {
                return transitToError(state, errorState, e);
            }
        }
        return null;
    }

    @Nonnull
    private ApplicationActionOutcome transitAfterRollback(ApplicationState state,
                                                          ApplicationActionOutcome primaryAction,
                                                          ApplicationStateType errorState, Exception e,
                                                          LifecycleActionsResults rollbackActionResult) {
        // Combines the successful primary results from stage 2 with the secondary result of the
        // later rollback, so both appear in one outcome.
        ApplicationState newState = (state.getState() == errorState) ? state : state.nextState(errorState);
        return ApplicationActionOutcome.ofActionsResultAndException(newState,
                new LifecycleActionsResults(primaryAction.getActionsResult(), rollbackActionResult.getSecondaryResult()),
                (e instanceof ApplicationInternalException) ? (ApplicationInternalException) e :
                        new ApplicationInternalException(
                                () -> Messages.applicationLifecycleOperationException(state.getApplicationId()), e));
    }

    /**
     * Runs the primary provider action for runPhases. rollbackBefore is the hook that undoes the
     * preliminary phase.
     */
    @Nonnull
    private ApplicationActionOutcome runActionWithRollback(ApplicationState state, ApplicationStateType next,
                                                           @Nullable Function<IAppLifecycleActionProvider, IAppLifecycleAction> action,
                                                           ApplicationStateType errorState, ApplicationStateType rollbackState, @Nullable Runnable primaryBefore,
                                                           @Nullable Runnable rollbackBefore) {
        // Without an action, stage 2 just moves to next with a no-action result.
        if (action == null) {
            return transitNoAction(state, next);
        }
        LifecycleActionsResults result = lifecycleActions.applyActionsStaged(state.getApplicationId(),
                lifecycleProviders, action);
        if ((result.getPrimaryResult().getStatus() == Status.SUCCESS)
                || (result.getPrimaryResult().getStatus() == Status.NO_ACTION_NECESSARY)) {
            // On success the secondary result is dropped, because no rollback took place.
            return transitPrimaryOnly(state, next, result);
        } else {
            // Expects a secondary result whenever the primary did not succeed. rollbackState is
            // chosen only when the staged rollback succeeded or was unnecessary and stage 1 either
            // did not run or can be undone. Every other case goes to errorState.
            if (((result.getSecondaryResult().getStatus() == Status.SUCCESS)
                    || (result.getSecondaryResult().getStatus() == Status.NO_ACTION_NECESSARY))
                    && ((primaryBefore == null) || (rollbackBefore != null))) {
                if (rollbackBefore != null) {
                    try {  // Execute rollback actions and transit to rollback state
                        rollbackBefore.run();
                        return transitWithResult(state, rollbackState, result);
                    } catch (Exception errorInRollbackBefore) {
                        // A failing rollbackBefore replaces the action results: the outcome
                        // carries only that exception, in errorState.
                        return transitToError(state, errorState, errorInRollbackBefore);
                    }
                }
                return transitWithResult(state, rollbackState, result);
            }
            return transitWithResult(state, errorState, result);
        }
    }

    /**
     * Keeps the state when it already matches the target. Exceptions that are not
     * ApplicationInternalException are wrapped with a generic lifecycle-operation message.
     */
    @Nonnull
    private ApplicationActionOutcome transitToError(ApplicationState state, ApplicationStateType targetState, Exception exc) {
        ApplicationState resultState = (state.getState() == targetState) ? state : state.nextState(targetState);
        return ApplicationActionOutcome.ofLifecycleException(resultState,
                (exc instanceof ApplicationInternalException) ? (ApplicationInternalException) exc :
                        new ApplicationInternalException(
                                () -> Messages.applicationLifecycleOperationException(state.getApplicationId()),
                                exc));
    }

    @Nonnull
    private ApplicationActionOutcome transitWithResult(ApplicationState state, ApplicationStateType targetState,
                                                       LifecycleActionsResults result) {
        // No transition is made when the state already has the target type. Otherwise the result
        // is attached unchanged.
        ApplicationState resultState = (state.getState() == targetState) ? state : state.nextState(targetState);
        return ApplicationActionOutcome.ofActionsResult(resultState, result);
    }

    @Nonnull
    private ApplicationActionOutcome transitPrimaryOnly(ApplicationState state, ApplicationStateType next, LifecycleActionsResults result) {
        ApplicationState resultState = state.nextState(next);
        // Keeps only the primary result. The staged secondary result is not carried into the
        // outcome.
        return ApplicationActionOutcome.ofActionsResult(resultState, new LifecycleActionsResults(result.getPrimaryResult(), null));
    }

    @Nonnull
    private ApplicationActionOutcome transitNoAction(ApplicationState state, ApplicationStateType next) {
        ApplicationState resultState = state.nextState(next);
        return ApplicationActionOutcome.ofActionsResult(resultState,
                new LifecycleActionsResults(AppLifecycleActionsResult.createNoActionNecessary(), null));
    }

    /**
     * Returns null when there is no before hook or it succeeds, which tells runPhases to continue.
     * When the hook throws, a successful rollbackBefore leads to rollbackState, while a missing or
     * failing one leads to errorState.
     */
    @Nullable
    private ApplicationActionOutcome runPreliminary(ApplicationState state, ApplicationStateType errorState,
                                                    ApplicationStateType rollbackState, @Nullable Runnable before,
                                                    @Nullable Runnable rollbackBefore) {
        if (before == null) {
            return null;
        }
        try {
            before.run();
        } catch (Exception e) {
            if (rollbackBefore == null) {
                return transitPreliminaryError(state, errorState, e);
            } else {
                try {
                    rollbackBefore.run();
                    return errorTransit(state, rollbackState, e);
                } catch (Exception errorInPreliminary) {
                    e.addSuppressed(errorInPreliminary);
                    return transitPreliminaryError(state, errorState, e);
                }
            }
        }
        return null;
    }

    /**
     * Reports the stage 1 failure as an outer-failure action result rather than as an exception,
     * and moves to rollbackState unless the state is already there.
     */
    private ApplicationActionOutcome errorTransit(ApplicationState state, ApplicationStateType rollbackState, Exception e) {
        ApplicationState resultState = (state.getState() == rollbackState) ? state : state.nextState(rollbackState);
        return ApplicationActionOutcome.ofActionsResult(resultState,
                new LifecycleActionsResults(AppLifecycleActionsResult.createForOuterFailure(
                            new LifecycleActionException(Messages::unknownExceptionInPreliminary, e)), null));
    }

    @Nonnull
    private ApplicationActionOutcome transitPreliminaryError(ApplicationState state, ApplicationStateType errorState, Exception e) {
        // Wraps any non-ApplicationInternalException under the unknown-preliminary-exception
        // message.
        ApplicationState resultState = (state.getState() == errorState) ? state : state.nextState(errorState);
        return ApplicationActionOutcome.ofLifecycleException(resultState,
                (e instanceof ApplicationInternalException) ? (ApplicationInternalException) e :
                        new ApplicationInternalException(Messages::unknownExceptionInPreliminary, e));
    }

    /**
     * A null next means the caller has no error state, so the state is left unchanged.
     */
    @Nonnull
    private ApplicationState resolveState(ApplicationState state, @Nullable ApplicationStateType next, List<? extends Throwable> failures) {
        if (next != null) {
            return nextStateChecked(state, next, failures);
        } else {
            return state;
        }
    }

    @Nonnull
    private ApplicationState resolveStateWithResults(ApplicationState state, @Nullable ApplicationStateType next, LifecycleActionsResults result) {
        // Primary failures come first and secondary failures follow. If the secondary result is
        // missing, IllegalStateException is thrown with the primary failures attached.
        List<Throwable> stateFailures = new ArrayList<>(result.getPrimaryResult().getFailures());
        requireWithFailures(result.getSecondaryResult() != null, "result must not be null", stateFailures);
        stateFailures.addAll(result.getSecondaryResult().getFailures());
        return resolveState(state, next, stateFailures);
    }

    /**
     * If the move is illegal, the given failures are attached to the localized exception, so the
     * action errors that led to the move are not lost.
     */
    @Nonnull
    private ApplicationState nextStateChecked(ApplicationState state, ApplicationStateType next, List<? extends Throwable> failures) {
        try {
            return state.nextState(next);
        } catch (IllegalApplicationStateException exception) {
            LocalizedApplicationException exc = new LocalizedApplicationException(
                    exception::getLocalizedMessage, exception);
            failures.forEach(exc::addSuppressed);
            throw exc;
        }
    }

    /**
     * Attaches the given failures to the IllegalStateException, so they stay visible when the
     * condition fails.
     */
    private void requireWithFailures(boolean condition, String message, List<? extends Throwable> failures) {
        if (!condition) {
            IllegalStateException exc = new IllegalStateException(message);
            failures.forEach(exc::addSuppressed);
            throw exc;
        }
    }

    /**
     * Maps the state before an update to the state a failed update falls back to. INITIALIZING and
     * UPDATE_ERROR map to UPDATE_ERROR, and STOPPED maps to STOPPED. Anything else, such as
     * RUNNING, throws IllegalArgumentException.
     */
    @Nonnull
    private ApplicationStateType rollbackTypeFor(ApplicationStateType preUpdateState) {
        ApplicationStateType nextState;
        switch (preUpdateState) {
            case UPDATE_ERROR:
            case INITIALIZING:
                nextState = UPDATE_ERROR;
                break;
            case STOPPED:
                nextState = STOPPED;
                break;
            default:
                throw new IllegalArgumentException("An update process was initiated and failed." +
                        " Application state before the update was " + preUpdateState +
                        ". Only INITIALIZING, UPDATE_ERROR and STOPPED are supported.");
        }
        return nextState;
    }
}
