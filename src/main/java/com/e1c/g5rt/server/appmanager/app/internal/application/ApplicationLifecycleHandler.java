/*
 * Reconciles each application's persisted lifecycle state when the server starts, and stops
 * applications when it shuts down. createStopOperations sends file and SQLite applications
 * straight to startupApplication; every other application is registered with the availability
 * manager, whose callback later runs the same method. startupApplication corrects states left
 * behind by an interrupted update, saves the change through saveState, then starts the
 * application, reinitializes it, or adds an embedded-application operation to a map keyed by
 * publication URI. shutdown submits one exclusive operation per application that drives the stop
 * through the lifecycle state machine and notifies registered listeners. onRepositoryAvailable
 * repeats the update-state correction and writes the result straight to the external repository.
 */
package com.e1c.g5rt.server.appmanager.app.internal.application;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.chassis.app.runtime.api.IRuntime;
import com.e1c.chassis.app.runtime.api.ShutdownRequest;
import com.e1c.g5.i18n.ILocalizedStringSupplier;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSettings;
import com.e1c.g5rt.app.manager.domain.application.ApplicationState;
import com.e1c.g5rt.app.manager.domain.application.ApplicationStateType;
import com.e1c.g5rt.app.manager.domain.application.EmbeddedApplicationSettings;
import com.e1c.g5rt.app.manager.domain.application.FileDatabaseSettings;
import com.e1c.g5rt.app.manager.domain.application.SqlLiteSettings;
import com.e1c.g5rt.app.manager.domain.application.Version;
import com.e1c.g5rt.app.manager.domain.application.read.ApplicationInfo;
import com.e1c.g5rt.app.manager.domain.application.read.StatefulApplicationSettings;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationInternalException;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationLifecycleApi;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationLifecycleListener;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationNotFoundException;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationOperationException;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationOperations;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationSettingsFactory;
import com.e1c.g5rt.server.appmanager.app.api.application.EmbeddedApplicationApi;
import com.e1c.g5rt.server.appmanager.app.api.ApplicationSettingsProvider;
import com.e1c.g5rt.server.appmanager.app.embedded.spi.EmbeddedApplication;
import static com.e1c.g5rt.server.appmanager.app.internal.IMessageList.Messages;
import com.e1c.g5rt.server.appmanager.app.internal.TransactionalOperationsBase;
import com.e1c.g5rt.server.appmanager.app.internal.application.appengine.support.ApplicationDataAndProjectStateCache;
import com.e1c.g5rt.server.appmanager.app.internal.application.appengine.support.ApplicationProjectUpdater;
import com.e1c.g5rt.server.appmanager.app.internal.application.appengine.support.ProjectInfoReader;
import com.e1c.g5rt.server.appmanager.repo.external.api.ApplicationExternalRepositoryUnavailableException;
import com.e1c.g5rt.server.appmanager.repo.external.api.IApplicationExternalRepositoryAvailabilityManager;
import com.e1c.g5rt.server.appmanager.repo.external.api.IApplicationExternalStateRepository;
import com.e1c.g5rt.server.appmanager.repo.instance.application.IApplicationInitializationProcessRepository;
import com.e1c.g5rt.server.instance.lifecycle.LifecycleLogs;
import com.e1c.g5rt.server.operations.Operation;
import com.e1c.g5rt.server.operations.OperationBuilder;
import com.e1c.g5rt.server.operations.OperationContext;
import com.e1c.g5rt.server.operations.OperationException;
import com.e1c.g5rt.server.operations.OperationManager;
import com.e1c.g5rt.server.operations.OperationType;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

@Component(value = "AppManager.LifecycleHandler")
final class ApplicationLifecycleHandler extends TransactionalOperationsBase
	implements ApplicationLifecycleApi, ApplicationShutdownHandler, IApplicationExternalStateRepository.IWeakAvailabilityReconciliationCallback
{
	private final Logger log = LoggerFactory.getLogger(this.getClass());
	/**
	 * A copy-on-write list lets shutdown operations, which run inside the operation manager,
	 * iterate the listeners while addListener appends to it.
	 */
	private final List<ApplicationLifecycleListener> listeners = new CopyOnWriteArrayList<>();

	@Autowired
	private ApplicationOperations applicationService;
	@Autowired
	private EmbeddedApplicationApi operationFactory;
	@Autowired
	private IApplicationExternalStateRepository externalStateRepository;
	@Autowired
	private IApplicationInitializationProcessRepository initializationProcessRepository;
	@Autowired
	private OperationManager operationExecutor;
	@Autowired
	private ApplicationLifecycle lifecycleStateMachine;
	@Autowired
	private IRuntime runtime;
	@Autowired
	private ApplicationDataAndProjectStateCache stateCacheService;
	@Autowired
	private ProjectInfoReader projectInfoReader;
	/**
	 * Optional injection: when there are no EmbeddedApplication beans, this list keeps its empty
	 * initial value and the set of active publication URIs built in startupApplication is empty.
	 */
	@Autowired(required = false)
	private final List<EmbeddedApplication> embeddedApplications = new ArrayList<>();
	@Autowired
	private IApplicationExternalRepositoryAvailabilityManager externalRepositoryAvailabilityManager;
	@Autowired
	private ApplicationProjectUpdater projectUpdater;
	@Autowired
	private ApplicationSettingsProvider applicationSettingsRepository;
	@Autowired
	private ApplicationInfoReadService applicationInfoService;
	/**
	 * Despite its type name, it is used only through onActivated, which is called once for each
	 * application that startupApplication processes, on success and on failure alike.
	 */
	@Autowired
	private ApplicationSettingsFactory stateChangeNotifier;

	/**
	 * Returns the map that startupApplication fills. For deferred applications the registered
	 * callback writes into this same map later, so entries can appear after the method has
	 * returned.
	 */
	@Nonnull
	@Override
	public Map<String, Operation<StatefulApplicationSettings>> createStopOperations(List<StatefulApplicationSettings> applicationSettings)
	{
		var result = new HashMap<String, Operation<StatefulApplicationSettings>>();
		for (var applicationSetting : applicationSettings)
		{
			// Only these two database kinds are processed synchronously. Every other kind waits
			// until the availability manager runs the callback.
			if (applicationSetting.getSettings().database() instanceof FileDatabaseSettings
				|| applicationSetting.getSettings().database() instanceof SqlLiteSettings)
			{
				// The boolean result is ignored. startupApplication either returns true or throws.
				startupApplication(result, applicationSetting);
				continue;
			}

			// other databases are processed once the external repository is available
			externalRepositoryAvailabilityManager.registerOperation(applicationSetting.getSettings().applicationId(), res -> startupApplication(result, applicationSetting));
		}

		return result;
	}

	/**
	 * Submits one operation per application and does not wait for any of them. The state is read
	 * again inside each operation, so the state at run time decides the action, not the initial
	 * state that was passed in.
	 */
	@Override
	public void shutdown(ShutdownRequest request, List<StatefulApplicationSettings> initialApplicationStates)
	{
		for (var initialState : initialApplicationStates)
		{
			var applicationId = initialState.getSettings().applicationId();
			operationExecutor.submit(OperationBuilder
				.of(() -> {
					try
					{
						ApplicationState applicationState;
						// A missing state raises ApplicationNotFoundException, which the catch at
						// the end of the operation logs. The application is then skipped.
						applicationState = transactionOperations.execute(tx ->
							externalStateRepository.readState(applicationId).orElseThrow(() -> new ApplicationNotFoundException(applicationId)));
						if (applicationState == null)
						{
							throw new IllegalStateException("Developer error: applicationStateRepository#find can\'t return null.");
						}
						LifecycleLogs.logger.debug("Application \"{}\" has state \"{}\".", applicationState.getApplicationId(), applicationState.getState());
						// A fast request prepares the stop and then forces it. A normal request
						// prepares the stop and then retries it. getStateOrThrow raises on a
						// failed transition, and listeners are then not notified.
						if (ApplicationStateType.RUNNING == applicationState.getState()
							|| ApplicationStateType.STARTING == applicationState.getState())
						{
							ApplicationState nextState;
							if (request.isFast())
							{
								LifecycleLogs.logger.debug("Application \"{}\" will be stopped fast.", applicationState.getApplicationId());
								nextState = lifecycleStateMachine.stopFastApplication(applicationState).getStateOrThrow();
								LifecycleLogs.logger.debug("Application \"{}\" fast stop was prepared.", applicationState.getApplicationId());
								lifecycleStateMachine.forceStopApplication(nextState).getStateOrThrow();
							}
							else
							{
								LifecycleLogs.logger.debug("Application \"{}\" will be stopped.", applicationState.getApplicationId());
								nextState = lifecycleStateMachine.stopApplication(applicationState).getStateOrThrow();
								LifecycleLogs.logger.debug("Application \"{}\" stop was prepared.", applicationState.getApplicationId());
								nextState = lifecycleStateMachine.stopWithRetry(nextState).getStateOrThrow();
							}
							// Listeners hear only about applications that were RUNNING or
							// STARTING. A forced stop from STOPPING notifies nobody.
							for (ApplicationLifecycleListener listener : listeners)
							{
								listener.onStopped(applicationState.getApplicationId());
							}
							LifecycleLogs.logger.debug("Application \"{}\" stopped.", applicationState.getApplicationId());
						}
						else if (ApplicationStateType.STOPPING == applicationState.getState())
						{
							// A non-fast request leaves an application that is already STOPPING as
							// it is.
							if (request.isFast())
							{
								LifecycleLogs.logger.debug("Application \"{}\" fast stop will be performed.", applicationState.getApplicationId());
								lifecycleStateMachine.forceStopApplication(applicationState).getStateOrThrow();
								LifecycleLogs.logger.debug("Application \"{}\" stopped.", applicationState.getApplicationId());
							}
						}
					}
					catch (Exception e)
					{
						// Exceptions are logged and never rethrown, so one failed stop does not
						// affect the operations for other applications.
						log.error(Messages.cannotStopApplication(applicationId), e);
						LifecycleLogs.logger.debug("Failed to stop application \"{}\".", applicationId, e);
					}
				})
				.setId(applicationId.serializeToString())
				.setGroup("applications")
				.setTitle("Application lifecycle deactivation.")
				.setCancellable(true)
				.setExclusive(true)
				.addAttribute("appId", applicationId.toString())
				.build());
		}
	}

	/**
	 * Always returns true unless ApplicationExternalRepositoryUnavailableException escapes. First
	 * it maps the persisted state to a corrected state, then chooses the startup action from the
	 * corrected state.
	 */
	private boolean startupApplication(
		Map<String, Operation<StatefulApplicationSettings>> result,
		StatefulApplicationSettings settings)
	{
		// Publication URIs of the embedded applications that report themselves active. Used both
		// to detect a RUNNING embedded application that is no longer among them and to add update
		// operations for STOPPED ones.
		var embeddedUri = this.embeddedApplications.stream()
			.filter(EmbeddedApplication::isActive)
			.map(EmbeddedApplication::getPublicationUri)
			.collect(Collectors.toSet());
		var applicationId = settings.getSettings().applicationId();
		ApplicationState applicationState;
		// The state comes from the settings passed in, not from a fresh repository read.
		applicationState = new ApplicationState(applicationId, settings.getState());
		try
		{
			LifecycleLogs.logger.debug("Application \"{}\" has state \"{}\".", applicationId, applicationState.getState());
			ApplicationState updatedState;
			// An update interrupted before it began becomes STOPPED when the project repository is
			// reachable, and UPDATE_ERROR otherwise.
			if (applicationState.getState() == ApplicationStateType.PRE_UPDATING)
			{
				var isUpdateReady = isUpdateReady(applicationId);
				updatedState = applicationState.nextState(isUpdateReady ? ApplicationStateType.STOPPED : ApplicationStateType.UPDATE_ERROR);
			}
			else if (applicationState.getState() == ApplicationStateType.UPDATING)
			{
				try
				{
					// Retries initialization with a rollback cause and blocks for the resulting
					// state.
					updatedState = applicationService
						.retryInitialization(applicationId, new ApplicationInternalException(Messages::rollbackDueToPreviousFailure))
						.getResult()
						.block()
						.getApplicationState();
				}
				catch (ApplicationOperationException | ApplicationNotFoundException | ApplicationExternalRepositoryUnavailableException e)
				{
					// These typed failures reach the outer catch (Exception), which logs them and
					// records a null operation. They do not become UPDATE_ERROR.
					throw e;
				}
				catch (ApplicationInternalException e)
				{
					// A wrapped repository-unavailable cause is unwrapped so that the outer
					// rethrow propagates it to the caller.
					if (e.getCause() instanceof ApplicationExternalRepositoryUnavailableException)
					{
						throw (ApplicationExternalRepositoryUnavailableException) e.getCause();
					}
					updatedState = applicationState.nextState(ApplicationStateType.UPDATE_ERROR);
				}
				catch (Exception e)
				{
					updatedState = applicationState.nextState(ApplicationStateType.UPDATE_ERROR);
				}
			}
			else if (applicationState.getState() == ApplicationStateType.POST_UPDATING
				|| isUpdateErrorRecoverable(applicationState, applicationId))
			{
				updatedState = completeUpdate(applicationState);
			}
			else if (applicationState.getState() == ApplicationStateType.DYNAMIC_UPDATE)
			{
				try
				{
					// Pending project changes are cancelled before the application is marked
					// STOPPED. The original DYNAMIC_UPDATE state is checked again in the STOPPED
					// case below, where it triggers a start.
					if (this.projectUpdater.hasPendingChanges(applicationId))
					{
						this.projectUpdater.checkAndCancelUpdate(applicationId);
					}
					updatedState = applicationState.nextState(ApplicationStateType.STOPPED);
				}
				catch (ApplicationOperationException | ApplicationNotFoundException | ApplicationExternalRepositoryUnavailableException e)
				{
					throw e;
				}
				catch (ApplicationInternalException e)
				{
					if (e.getCause() instanceof ApplicationExternalRepositoryUnavailableException)
					{
						throw (ApplicationExternalRepositoryUnavailableException) e.getCause();
					}
					updatedState = applicationState.nextState(ApplicationStateType.UPDATE_ERROR);
				}
				catch (Exception e)
				{
					updatedState = applicationState.nextState(ApplicationStateType.UPDATE_ERROR);
				}
			}
			else if (applicationState.getState() == ApplicationStateType.RUNNING
				&& settings.getSettings() instanceof EmbeddedApplicationSettings
				&& !embeddedUri.contains(settings.getSettings().publicationUri()))
			{
				updatedState = applicationState.nextState(ApplicationStateType.STOPPING).nextStateOnStartUp();
			}
			else
			{
				updatedState = applicationState.nextStateOnStartUp();
			}
			// Saves only when the state changed. The reassignment makes the switch below act on
			// the corrected state.
			if (!applicationState.equals(updatedState))
			{
				LifecycleLogs.logger.debug("Application \"{}\" new state is \"{}\".", applicationId, updatedState);
				saveState(updatedState);
				LifecycleLogs.logger.debug("Application \"{}\" new state is \"{}\" has been saved.", applicationState.getApplicationId(), updatedState);
				applicationState = updatedState;
			}
			if (log.isInfoEnabled())
			{
				log.info("[applicationId={}] Application startup state: {} -> {}", applicationId, settings.getState(), updatedState.getState());
			}
			this.stateChangeNotifier.onActivated(applicationId);

			var currentState = applicationState.getState();
			switch (currentState)
			{
				case RUNNING:
				case STARTING:
					startApplication(settings, result);
					LifecycleLogs.logger.debug("Application \"{}\" started.", applicationId);
					break;
				case REGISTERED:
					// The retry result is not awaited, and nothing is added to the result map.
					applicationService.retryInitialization(applicationId, (Boolean) null);
					LifecycleLogs.logger.debug("Application \"{}\" has been initialized.", applicationId);
					break;
				case STOPPED:
					// For an embedded application that also came from DYNAMIC_UPDATE,
					// startApplication calls addEmbeddedOperation again with the same URI key, so
					// the later put replaces the earlier one.
					if (embeddedUri.contains(settings.getSettings().publicationUri()))
					{
						addEmbeddedOperation(settings, result);
					}
					if (settings.getState() == ApplicationStateType.DYNAMIC_UPDATE)
					{
						startApplication(settings, result);
						LifecycleLogs.logger.debug("Application \"{}\" started.", applicationId);
					}
					break;
				default:
					// Only embedded applications get an operation here: a restore from their
					// safepoint at the stored compound version. Other applications in these states
					// get no map entry.
					addCompoundOperation(settings, result);
					break;
			}
			// Project and data state caches are warmed asynchronously, only for applications that
			// end up STOPPED.
			if (updatedState.getState() == ApplicationStateType.STOPPED)
			{
				initStateCaches(List.of(applicationId));
			}
			return true;
		}
		catch (ApplicationExternalRepositoryUnavailableException e)
		{
			// Rethrown so that the caller, either createStopOperations or the availability manager
			// callback, sees that the repository is unavailable.
			throw e;
		}
		catch (Exception e)
		{
			log.error(Messages.cannotProcessInitialState(applicationId, applicationState.getState()), e);
			LifecycleLogs.logger.debug("Failed to start application \"{}\".", applicationState.getApplicationId(), e);
			// Any other failure leaves a null operation under the publication URI, so the caller
			// still gets an entry for the application, and the activation notice is still sent.
			result.put(settings.getSettings().publicationUri(), null);
			this.stateChangeNotifier.onActivated(applicationId);
			return true;
		}
	}

	@Override
	public void addListener(ApplicationLifecycleListener listener)
	{
		listeners.add(listener);
	}

	/**
	 * Repository-available callback. It reads the current state, and an empty read is treated as
	 * the repository being unavailable. Only the three update states are handled; every other
	 * state returns without writing.
	 */
	public void onRepositoryAvailable(G5ApplicationId applicationId)
	{
		var applicationState = externalStateRepository.readState(applicationId)
			.orElseThrow(() -> new ApplicationExternalRepositoryUnavailableException("Repository for " + applicationId + " is unavailable."));
		if (applicationState.getState() != ApplicationStateType.PRE_UPDATING
			&& applicationState.getState() != ApplicationStateType.UPDATING
			&& applicationState.getState() != ApplicationStateType.POST_UPDATING)
		{
			return;
		}

		ApplicationState updatedState;
		if (applicationState.getState() == ApplicationStateType.PRE_UPDATING)
		{
			var isUpdateReady = isUpdateReady(applicationId);
			updatedState = applicationState.nextState(isUpdateReady ? ApplicationStateType.STOPPED : ApplicationStateType.UPDATE_ERROR);
		}
		else if (applicationState.getState() == ApplicationStateType.UPDATING)
		{
			try
			{
				updatedState = applicationService
					.retryInitialization(applicationState.getApplicationId(), new ApplicationInternalException(Messages::rollbackDueToPreviousFailure))
					.getResult()
					.block()
					.getApplicationState();
			}
			catch (ApplicationExternalRepositoryUnavailableException e)
			{
				throw e;
			}
			catch (ApplicationOperationException | ApplicationNotFoundException e)
			{
				// Unlike startupApplication, these failures abandon the correction and nothing is
				// written.
				return;
			}
			catch (ApplicationInternalException e)
			{
				if (e.getCause() instanceof ApplicationExternalRepositoryUnavailableException)
				{
					throw (ApplicationExternalRepositoryUnavailableException) e.getCause();
				}
				updatedState = applicationState.nextState(ApplicationStateType.UPDATE_ERROR);
			}
			catch (Exception e)
			{
				updatedState = applicationState.nextState(ApplicationStateType.UPDATE_ERROR);
			}
		}
		else if (applicationState.getState() == ApplicationStateType.POST_UPDATING
			|| isUpdateErrorRecoverable(applicationState, applicationId))
		{
			updatedState = completeUpdate(applicationState);
		}
		else
		{
			// The early return leaves only the three update states, so this branch is not reached.
			throw new IllegalStateException("It can't have happened.");
		}

		// Written directly to the external repository, without the initialization-process routing
		// that saveState applies.
		this.externalStateRepository.write(updatedState, new Version("ApplicationSettings", applicationId));
	}

	/**
	 * Any exception from the project updater counts as not ready.
	 */
	private boolean isUpdateReady(G5ApplicationId applicationId)
	{
		var isUpdateReady = false;
		try
		{
			isUpdateReady = this.projectUpdater.isRepositoryAvailable(applicationId);
		}
		catch (Exception ignore)
		{
		}
		return isUpdateReady;
	}

	/**
	 * True only for UPDATE_ERROR with a reachable repository and a canCompleteUpdate result of
	 * true. An error or an empty result counts as false.
	 */
	private boolean isUpdateErrorRecoverable(ApplicationState applicationState, G5ApplicationId applicationId)
	{
		if (applicationState.getState() != ApplicationStateType.UPDATE_ERROR)
		{
			return false;
		}

		if (!isUpdateReady(applicationId))
		{
			return false;
		}

		return this.applicationService.canCompleteUpdate(applicationState.getApplicationId())
			.getResult()
			.onErrorReturn(false)
			.blockOptional().orElse(false);

	}

	/**
	 * Completes the update only when canCompleteUpdate yields true; a null or empty answer counts
	 * as false and gives UPDATE_ERROR. The completion uses the compound version from stored
	 * settings, and missing settings raise repository-unavailable. An empty completion result
	 * keeps an UPDATE_ERROR state unchanged and moves any other state to UPDATE_ERROR.
	 */
	private ApplicationState completeUpdate(ApplicationState applicationState)
	{
		ApplicationState updatedState;
		try
		{
			var canCompleteUpdate = this.applicationService.canCompleteUpdate(applicationState.getApplicationId())
				.getResult()
				.map(b -> b != null && b) // for null result
				.blockOptional().orElse(false);
			if (canCompleteUpdate)
			{
				updatedState =
					this.applicationService.completeUpdate(applicationState.getApplicationId(), this.applicationSettingsRepository.findSettings(applicationState.getApplicationId())
						.map(ApplicationSettings::compoundVersion)
						.orElseThrow(() -> new ApplicationExternalRepositoryUnavailableException(Messages.appDbUnavailable(applicationState.getApplicationId()))))
						.getResult()
						.map(ApplicationInfo::getApplicationState)
						.blockOptional()
						.orElseGet(() -> applicationState.getState() == ApplicationStateType.UPDATE_ERROR
							? applicationState
							: applicationState.nextState(ApplicationStateType.UPDATE_ERROR));
			}
			else
			{
				updatedState = applicationState.nextState(ApplicationStateType.UPDATE_ERROR);
			}
		}
		catch (ApplicationExternalRepositoryUnavailableException e)
		{
			throw e;
		}
		catch (OperationException | ApplicationInternalException e)
		{
			if (e.getCause() instanceof ApplicationExternalRepositoryUnavailableException)
			{
				throw (ApplicationExternalRepositoryUnavailableException) e.getCause();
			}
			if (e.getCause() instanceof ApplicationInternalException)
			{
				if (e.getCause().getCause() instanceof ApplicationExternalRepositoryUnavailableException)
				{
					throw (ApplicationExternalRepositoryUnavailableException) e.getCause().getCause();
				}
				log.warn("Failed to complete update of application {}", applicationState.getApplicationId());
				updatedState = applicationState.nextState(ApplicationStateType.UPDATE_ERROR);
			}
			else
			{
				log.warn("Failed to complete update of application {}", applicationState.getApplicationId());
				updatedState = applicationState.nextState(ApplicationStateType.UPDATE_ERROR);
			}
		}
		return updatedState;
	}

	/**
	 * Any failure inside the callable requests a runtime shutdown before it is rethrown, so a
	 * failed state write stops the server instead of leaving the state inconsistent.
	 */
	private <T> T runCritical(Callable<T> callable)
		throws Exception
	{
		try
		{
			return callable.call();
		}
		catch (Exception e)
		{
			runtime.requestShutdown(ShutdownRequest.ofReason(Messages.exceptionInCriticalSection()));
			throw e;
		}
	}

	/**
	 * Adapts a Runnable to runCritical. Runtime exceptions still propagate after the shutdown
	 * request.
	 */
	private void runCriticalVoid(Runnable runnable)
	{
		try
		{
			runCritical(() -> {
				runnable.run();
				return null;
			});
		}
		catch (RuntimeException e)
		{
			throw e;
		}
		catch (Exception ignored)
		{
			// a Runnable throws no checked exceptions
		}
	}

	/**
	 * REGISTERED, INITIALIZING and INITIALIZATION_ERROR, and DELETING when an initialization
	 * process still exists, are stored on the initialization process; every other state goes to
	 * the external repository. Example: DELETING with no process gives toBeDeleted false, so the
	 * state is written externally.
	 */
	private void saveState(ApplicationState state)
	{
		boolean toBeDeleted = false;
		if (ApplicationStateType.DELETING == state.getState())
		{
			// a deletion is tracked by the initialization process if one still exists
			try
			{
				// A failure in this lookup also requests a shutdown, because it runs inside
				// runCritical.
				toBeDeleted = runCritical(() -> transactionOperations
					.execute(tx -> initializationProcessRepository.find(state.getApplicationId()).isPresent()));
			}
			catch (RuntimeException e)
			{
				throw e;
			}
			catch (Exception ignored)
			{
			}
		}
		if (EnumSet.of(ApplicationStateType.REGISTERED,
			ApplicationStateType.INITIALIZING,
			ApplicationStateType.INITIALIZATION_ERROR).contains(state.getState())

			|| toBeDeleted)
		{
			// the state is stored in the initialization process
			runCriticalVoid(() -> transactionOperations.executeWithoutResult(
				tx -> {
					// A missing process throws inside the critical section, so it triggers a
					// shutdown request.
					var process = initializationProcessRepository.find(state.getApplicationId())
						.orElseThrow(() -> new IllegalStateException("Initialization process for " + state.getApplicationId() + " not found."))
						.withApplicationStateType(state.getState());
					initializationProcessRepository.put(process);
				}
			));
		}
		else
		{
			externalStateRepository.write(state, new Version("ApplicationSettings", state.getApplicationId()));
		}
	}

	private void startWithoutVersion(G5ApplicationId applicationId)
	{
		applicationService.startApplicationWithoutVersion(applicationId);
	}

	/**
	 * Submits one fire-and-forget operation per application that loads its project and data state.
	 * Failures are logged at debug level and swallowed. An interrupted thread stops the loop
	 * before the next submission.
	 */
	private void initStateCaches(List<G5ApplicationId> applications)
	{
		for (G5ApplicationId application : applications)
		{
			LifecycleLogs.logger.debug("Going to initialize state caches for \"{}\"", application);
			if (Thread.currentThread().isInterrupted())
			{
				break;
			}
			Function<OperationContext, Object> action = oc -> {
				stateCacheService.getProjectState(application);
				stateCacheService.getDataState(application);
				return null;
			};

			// Uses the serialized application id as the operation id and the same group as the
			// shutdown operations.
			var op = operationExecutor.submit(OperationBuilder.of(action)
				.setId(application.serializeToString())
				.setGroup("applications")
				.setTitle("Initializing conf and data state caches for application (id \"" + application + "\")")
				.build());
			op.getResult()
				.doOnSuccess(o -> LifecycleLogs.logger.debug("The state cache for \"{}\" has been initialized.", application))
				.doOnError(e -> LifecycleLogs.logger.debug("Failed to initialize the state cache for \"{}\".", application))
				.onErrorComplete()
				.subscribe();
		}
	}

	/**
	 * Embedded applications get an update operation in the map. Any other application is started
	 * directly without a version, and nothing is added to the map.
	 */
	private void startApplication(
		StatefulApplicationSettings state,
		Map<String, Operation<StatefulApplicationSettings>> operations)
	{
		addEmbeddedOperation(state, operations);
		if (!(state.getSettings() instanceof EmbeddedApplicationSettings))
		{
			startWithoutVersion(state.getSettings().applicationId());
		}
	}

	/**
	 * Does nothing for non-embedded settings. For embedded settings it wraps the update operation
	 * built from the current application info and puts it under the publication URI, replacing any
	 * earlier entry for that key.
	 */
	private void addEmbeddedOperation(StatefulApplicationSettings state,
		Map<String, Operation<StatefulApplicationSettings>> operations)
	{
		if (state.getSettings() instanceof EmbeddedApplicationSettings)
		{
			var applicationInfo = this.applicationInfoService.getApplicationInfo(state.getSettings().applicationId());
			var operation = this.operationFactory.updateApplication(applicationInfo);
			operations.put(state.getSettings().publicationUri(), new StatefulApplicationSettingsOperation(operation));
		}
	}

	/**
	 * Restores an embedded application from its safepoint at its stored compound version, under
	 * the same URI key.
	 */
	private void addCompoundOperation(StatefulApplicationSettings state, Map<String, Operation<StatefulApplicationSettings>> operations)
	{
		if (state.getSettings() instanceof EmbeddedApplicationSettings)
		{
			var operation = this.operationFactory.restoreFromSafepoint(state.getSettings().applicationId(), state.getSettings().compoundVersion());
			operations.put(state.getSettings().publicationUri(), new StatefulApplicationSettingsOperation(operation));
		}
	}

	/**
	 * Adapter that delegates every status query to the wrapped operation and converts only the
	 * result, from ApplicationInfo to StatefulApplicationSettings.
	 */
	private static final class StatefulApplicationSettingsOperation implements Operation<StatefulApplicationSettings>
	{
		private final Operation<ApplicationInfo> wrappedOperation;

		StatefulApplicationSettingsOperation(Operation<ApplicationInfo> wrappedOperation)
		{
			this.wrappedOperation = wrappedOperation;
		}

		@Nonnull
		@Override
		public String getDisplayName()
		{
			return this.wrappedOperation.getDisplayName();
		}

		@Nonnull
		@Override
		public String getDescription()
		{
			return this.wrappedOperation.getDescription();
		}

		@Nullable
		@Override
		public String getErrorMessage()
		{
			return this.wrappedOperation.getErrorMessage();
		}

		@Nonnull
		@Override
		public String getStatus()
		{
			return this.wrappedOperation.getStatus();
		}

		@Nonnull
		@Override
		public Mono<StatefulApplicationSettings> getResult()
		{
			// The conversion is applied to each value the wrapped result emits, so errors and an
			// empty result pass through unchanged.
			return this.wrappedOperation.getResult().map(StatefulApplicationSettingsOperation::toStatefulSettings);
		}

		@Override
		public boolean isCancellable()
		{
			return this.wrappedOperation.isCancellable();
		}

		@Override
		public boolean isCompleted()
		{
			return this.wrappedOperation.isCompleted();
		}

		@Override
		public boolean isFailed()
		{
			return this.wrappedOperation.isFailed();
		}

		@Override
		public boolean isStarted()
		{
			return this.wrappedOperation.isStarted();
		}

		@Override
		public StatefulApplicationSettings getResultValue()
		{
			return toStatefulSettings(this.wrappedOperation.getResultValue());
		}

		@Override
		public int getStatusCode()
		{
			return this.wrappedOperation.getStatusCode();
		}

		@Nonnull
		@Override
		public List<ILocalizedStringSupplier> getMessages(int max)
		{
			return this.wrappedOperation.getMessages(max);
		}

		@Nonnull
		@Override
		public OperationType getOperationType()
		{
			return this.wrappedOperation.getOperationType();
		}

		@Nonnull
		@Override
		public OperationOptions getOperationOptions()
		{
			return this.wrappedOperation.getOperationOptions();
		}

		@Nonnull
		private static StatefulApplicationSettings toStatefulSettings(ApplicationInfo info)
		{
			// Copies the settings through a builder and takes the state type and the error message
			// from the info.
			var settingsBuilder = info.getApplicationSettings().toBuilder();
			return StatefulApplicationSettings.builder().setSettingsBuilder(settingsBuilder)
				.setStateType(info.getApplicationState().getState()).setErrorMessage(info.getApplicationErrorMessage()).build();
		}
	}

}
