package com.e1c.g5rt.server.appmanager.app.internal.application;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.g5rt.app.manager.domain.application.ApplicationState;
import com.e1c.g5rt.app.manager.lifecycle.spi.AppLifecycleActionPreconditionsCheckResult;
import com.e1c.g5rt.app.manager.lifecycle.spi.AppLifecycleActionsResult;
import com.e1c.g5rt.app.manager.lifecycle.spi.LifecycleActionException;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationInitializationException;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationInternalException;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

/**
 * An application lifecycle action outcome.
 */
public final class ApplicationActionOutcome
{
	private final ApplicationState state;
	private final AppLifecycleActionPreconditionsCheckResult checkResult;
	private final AppLifecycleActionsResult actionsResult;
	@Nullable
	private final AppLifecycleActionsResult rollbackResult;
	private final ApplicationInternalException lifecycleException;

	private ApplicationActionOutcome(ApplicationState state,
			@Nullable AppLifecycleActionPreconditionsCheckResult checkResult,
			@Nullable AppLifecycleActionsResult actionsResult, @Nullable AppLifecycleActionsResult rollbackResult,
			@Nullable ApplicationInternalException lifecycleException)
	{
		Preconditions.checkArgument(state != null, "state must not be null");
		// At least one of the check result, the action results or the exception must be present. A
		// rollback result on its own is not enough to build an outcome.
		Preconditions.checkArgument(checkResult != null || actionsResult != null || lifecycleException != null,
				"either checkResult or actionsResult or LifecycleActionException must not be null");

		this.state = state;
		this.checkResult = checkResult;
		this.actionsResult = actionsResult;
		this.rollbackResult = rollbackResult;
		this.lifecycleException = lifecycleException;
	}

	/**
	 * Creates an action outcome for the given application state and precondition check result.
	 * 
	 * @param state Application state to be applied; must not be {@code null}
	 * @param result Result of the precondition check; must not be {@code null}
	 * @return Application action outcome along with given application state and result of the precondition check; never
	 *     return {@code null}
	 */
	@Nonnull
	public static ApplicationActionOutcome ofCheckResult(ApplicationState state,
			AppLifecycleActionPreconditionsCheckResult result)
	{
		return new ApplicationActionOutcome(state, result, null, null, null);
	}

	/**
	 * Creates an action outcome for the given application state and action results.
	 * 
	 * @param state Application state to be applied; must not be {@code null}
	 * @param results Results of actions; must not be {@code null}
	 * @return Application action outcome along with given application state and action results; never return
	 *     {@code null}
	 */
	@Nonnull
	public static ApplicationActionOutcome ofActionsResult(ApplicationState state, LifecycleActionsResults results)
	{
		return new ApplicationActionOutcome(state, null, results.getPrimaryResult(), results.getSecondaryResult(),
				null);
	}

	/**
	 * Creates a failure action outcome for the given application state and lifecycle action exception.
	 * 
	 * @param state Application state to be applied; must not be {@code null}
	 * @param lifecycleException Lifecycle action exception; must not be {@code null}
	 * @return Application action outcome along with given application state and lifecycle action exception; never
	 *     returns {@code null}
	 */
	@Nonnull
	public static ApplicationActionOutcome ofLifecycleException(ApplicationState state,
			ApplicationInternalException lifecycleException)
	{
		return new ApplicationActionOutcome(state, null, null, null, lifecycleException);
	}

	/**
	 * Creates a failure action outcome for the given application state, action results and lifecycle action exception.
	 * 
	 * @param state Application state to be applied; must not be {@code null}
	 * @param results Results of actions; must not be {@code null}
	 * @param lifecycleException Lifecycle action exception; must not be {@code null}
	 * @return Application action outcome along with given application state, action results and lifecycle action
	 *     exception; never returns {@code null}
	 */
	@Nonnull
	public static ApplicationActionOutcome ofActionsResultAndException(ApplicationState state,
			LifecycleActionsResults results, ApplicationInternalException lifecycleException)
	{
		return new ApplicationActionOutcome(state, null, results.getPrimaryResult(), results.getSecondaryResult(),
				lifecycleException);
	}

	@Nonnull
	public ApplicationState getState()
	{
		return state;
	}

	/**
	 * The outcome fails only on a held exception, a PRECONDITIONS_FAILED check or a FAILED action
	 * status. An INTERRUPTED status still counts as successful here, so callers must also ask
	 * isInterrupted.
	 */
	public boolean isSuccessful()
	{
		return lifecycleException == null
				&& (checkResult == null
						|| AppLifecycleActionPreconditionsCheckResult.Status.PRECONDITIONS_FAILED != checkResult
								.getStatus())
				&& (actionsResult == null || AppLifecycleActionsResult.Status.FAILED != actionsResult.getStatus());
	}

	/**
	 * Interruption comes only from the check or action status. A held exception alone never makes
	 * an outcome interrupted.
	 */
	public boolean isInterrupted()
	{
		return (actionsResult != null && AppLifecycleActionsResult.Status.INTERRUPTED == actionsResult.getStatus())
				|| (checkResult != null && AppLifecycleActionPreconditionsCheckResult.Status.INTERRUPTED == checkResult
						.getStatus());
	}

	/**
	 * Returns failure problems.
	 * 
	 * @return Failure problems if any. Returns {@code null} if no failure problems found.
	 */
	@Nullable
	public ApplicationInternalException getProblems()
	{
		// A held exception takes priority over any failures carried by the check or action
		// results.
		if (lifecycleException != null)
		{
			return lifecycleException;
		}

		if (checkResult != null)
		{
			if (!checkResult.getFailures().isEmpty())
			{
				// General check failures become the main exception. Precondition failures are
				// attached as suppressed so that none are dropped.
				ApplicationInternalException exception = new ApplicationInternalException(checkResult.getFailures());

				checkResult.getPreconditionFailures().forEach(exception::addSuppressed);

				return exception;
			}
			else if (!checkResult.getPreconditionFailures().isEmpty())
			{
				// When there are only precondition failures, the result is an initialization
				// exception rather than the generic internal one.
				return new ApplicationInitializationException(checkResult.getPreconditionFailures());
			}
		}

		if (actionsResult != null && !actionsResult.getFailures().isEmpty())
		{
			// The failures are copied so rollback failures can be appended without changing the
			// list owned by the result. Action failures come first.
			List<LifecycleActionException> failures = new ArrayList<>(actionsResult.getFailures());

			// A result with failed actions must carry a rollback result. Without one, the action
			// failures ride on the thrown IllegalStateException as suppressed exceptions.
			if (rollbackResult == null)
			{
				IllegalStateException exception = new IllegalStateException("rollbackResult must not be null");

				failures.forEach(exception::addSuppressed);

				throw exception;
			}

			failures.addAll(rollbackResult.getFailures());

			return new ApplicationInternalException(failures);
		}

		// A failed outcome that reaches this point has no recorded problems, which breaks the rule
		// above and throws IllegalStateException.
		Preconditions.checkState(isSuccessful(), "there must be problems if result is a failure");
		return null;
	}

	public AppLifecycleActionPreconditionsCheckResult getCheckResult()
	{
		return checkResult;
	}

	public AppLifecycleActionsResult getActionsResult()
	{
		return actionsResult;
	}

	@Nullable
	public AppLifecycleActionsResult getRollbackResult()
	{
		return rollbackResult;
	}

	/**
	 * Returns the application state.
	 * <p>
	 * If outcome is not successful problems will be thrown.
	 * 
	 * @return Application state; never {@code null}
	 */
	@Nonnull
	public ApplicationState getStateOrThrow()
	{
		if (!isSuccessful())
		{
			ApplicationInternalException problems = getProblems();

			// getProblems returns null only for a successful outcome, so this throws if the two
			// methods ever disagree.
			Preconditions.checkState(problems != null, "problems must not be null");

			throw problems;
		}

		return state;
	}
}
