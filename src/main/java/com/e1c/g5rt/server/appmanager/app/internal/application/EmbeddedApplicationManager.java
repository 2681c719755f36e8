package com.e1c.g5rt.server.appmanager.app.internal.application;

import com.e1c.g5rt.app.manager.domain.application.ApplicationDataState;
import com.e1c.g5rt.app.manager.domain.application.ApplicationInitializationActionType;
import com.e1c.g5rt.app.manager.domain.application.ApplicationInitializationProcess;
import com.e1c.g5rt.app.manager.domain.application.ApplicationProjectState;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSettings;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSourcePersistent;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSourcePersistentType;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSourceTransient;
import com.e1c.g5rt.app.manager.domain.application.ApplicationsInstance;
import com.e1c.g5rt.app.manager.domain.application.ApplicationState;
import com.e1c.g5rt.app.manager.domain.application.ApplicationStateType;
import com.e1c.g5rt.app.manager.domain.application.CompoundVersion;
import com.e1c.g5rt.app.manager.domain.application.EmbeddedApplicationOperation;
import com.e1c.g5rt.app.manager.domain.application.EmbeddedApplicationSettings;
import com.e1c.g5rt.app.manager.domain.application.Version;
import com.e1c.g5rt.app.manager.domain.application.read.ApplicationInfo;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.server.appmanager.app.api.application.EmbeddedApplicationApi;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationOperationException;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationInitializationException;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationInternalException;
import com.e1c.g5rt.server.appmanager.app.embedded.spi.EmbeddedApplication;
import com.e1c.g5rt.server.appmanager.app.embedded.spi.EmbeddedApplicationListener;
import com.e1c.g5rt.server.appmanager.app.internal.IMessageList;
import com.e1c.g5rt.server.appmanager.repo.external.api.IApplicationExternalUserListRepository;
import com.e1c.g5rt.server.operations.OperationContext;
import com.e1c.g5rt.server.operations.Operation;
import com.e1c.g5.runtime.core.context.rapi.ApplicationContext2;
import com.e1c.g5rt.appengine.application.server.rapi.entry.ProjectEntry;
import com.e1c.g5rt.appengine.application.server.rapi.ApplicationRapi;
import com.e1c.g5rt.server.appengine.context.ApplicationContextFactory;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.module.ModuleDescriptor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;

import reactor.util.annotation.NonNull;

/**
 * The {@code EmbeddedApplicationManager} class provides functionality to manage the 
 * lifecycle of embedded applications. It is responsible for 
 * updating, restoring, and managing the state of embedded applications, ensuring 
 * that application settings, user lists, and states are coherently maintained and 
 * appropriately persisted. The service is marked as {@code @Service} with the name 
 * "AppManager.EmbeddedApplicationManagementService" and implements the 
 * {@link EmbeddedApplicationApi}.
 * Extends {@link AbstractApplicationService}.
 *
 * <p>This class facilitates the lifecycle management of embedded applications 
 * by interacting with application sources, user lists, 
 * settings and the RAPI server.</p>
 *
 * @see EmbeddedApplicationApi
 * @see AbstractApplicationService
 */
@Service("AppManager.EmbeddedApplicationManagementService")
public class EmbeddedApplicationManager extends AbstractApplicationService implements EmbeddedApplicationApi {

	@Autowired
	private ApplicationContextFactory runtimeContextFactory;

	@Autowired
	private ApplicationRapi rapiServer;

	private final Logger log = LoggerFactory.getLogger(this.getClass());

	/**
	 * Returns at once with an Operation; the update itself runs in the callback passed to
	 * runOperation, with the OperationContext it supplies.
	 */
	@Override
	public Operation<ApplicationInfo> updateApplication(ApplicationInfo applicationInfo) {
		final G5ApplicationId id = applicationInfo.getApplicationSettings().applicationId();
		// The application id comes from the settings carried in applicationInfo, not from its
		// state.
		return runOperation(id, context -> applyEmbeddedUpdate(applicationInfo, context),
				"The application is being updated " + describeId(id));
	}

	@Override
	public Operation<ApplicationInfo> restoreFromSafepoint(G5ApplicationId id,
			CompoundVersion targetVersion) {
		// Restore runs first, then its result goes through the same embedded update as
		// updateApplication, so a restored application is also checked against the bundled
		// version.
		return runOperation(id,
				context -> applyEmbeddedUpdate(restoreApplication(id, targetVersion, context), context),
				"The application is being restored from a safepoint " + describeId(id)
				);
	}


	/**
	 * Applies an embedded update to the specified {@code destinationApp} within the given {@code context}.
	 *
	 * <p>This method handles the update process for embedded applications by checking their current state,
	 * comparing project versions and hashes, updating the application source if necessary, and applying new
	 * application settings.</p>
	 *
	 * @param destinationApp the {@code ApplicationInfo} representing the application to be updated
	 * @param context the {@code OperationContext} providing context for the update operation
	 * @return the updated {@code ApplicationInfo} reflecting the state after the embedded update
	 */
	private ApplicationInfo applyEmbeddedUpdate(ApplicationInfo destinationApp, OperationContext context) {

		final EmbeddedApplicationSettings destinationSettings =
				(EmbeddedApplicationSettings)destinationApp.getApplicationSettings();

		// A STOPPED state from the caller is used as is; any other state is re-read by id before
		// it is used.
		ApplicationState destinationState = destinationApp.getApplicationState();
		if (destinationApp.getApplicationState().getState() != ApplicationStateType.STOPPED) {
			destinationState = resolveState(destinationSettings.applicationId());
		}

		// The project entry is read through the runtime context before the bundled source is
		// persisted, so it describes the installed project whose hash is compared below.
		final var runtimeContext = createRuntimeContext(destinationSettings);
		final ProjectEntry projectEntryBefore = rapiServer.getProjectEntry(runtimeContext);

		final Resource resource;
		// Loading the bundled resource can fail with IOException, which is rethrown as
		// ApplicationInternalException keeping the localized message.
		try {
			resource = loadResource(getSourcePath(destinationSettings));
		} catch (IOException e) {
			throw new ApplicationInternalException(() -> e.getLocalizedMessage(), e);
		}
		// Each get() calls sourceResolver.resolve again. The same supplier is called once here and
		// then handed to startApplication.
		Supplier<ApplicationSourcePersistent> supplier =
				() -> sourceResolver.resolve(
						ApplicationSourceTransient.build(destinationSettings.applicationId(), resource));

		final String sourcePath = supplier.get().getPath().toString();
		// Reads the project straight from the persisted bundled source so its hash can be compared
		// with the installed one.
		ProjectEntry projectEntry = rapiServer.getProjectReader().read(sourcePath);
		final String newEmbeddedVersion = findEmbeddedSource(destinationSettings).getProjectVersion();
		// Up to date: only the listener is notified and settings applied, and the caller's
		// ApplicationInfo is returned without being rebuilt.
		if (isUpToDate(newEmbeddedVersion, destinationSettings, projectEntryBefore, projectEntry)) {
			notifyEmbeddedListener(destinationApp);
			prepareForStartup(destinationSettings, destinationState);
			return destinationApp;
		} else if (ModuleDescriptor.Version.parse(destinationSettings.embeddedProjectVersion())
				.compareTo(ModuleDescriptor.Version.parse(newEmbeddedVersion)) > 0) {
			// An installed embedded version that is greater than the bundled one, comparing the
			// numbers of the version component by component, is refused, so the bundled source is
			// never installed over a newer application.
			System.out.println(IMessageList.Messages.consoleManagementNotRunAsServerVersionNotCompatibleWithVersionApp(
					destinationSettings.displayName()));
			throw new IllegalArgumentException(IMessageList.Messages.consoleManagementNotRunAsServerVersionNotCompatibleWithVersionApp(
					destinationSettings.displayName()));
		}

		// From here the bundled source differs in version or hash, or the data or project state
		// needs work.
		final ApplicationInfo appInfo =
				startApplication(destinationApp, destinationState, context, supplier);
		notifyEmbeddedListener(appInfo);
		// Settings are applied to the state returned by startApplication, not to destinationState.
		final ApplicationState state = prepareForStartup(appInfo.getApplicationSettings(),
				appInfo.getApplicationState());

		// User lists are reloaded so the returned info reflects the state after the update.
		final var userListsInfo = getUserListInfo(destinationSettings.applicationId());
		return createApplicationInfo(state, appInfo.getApplicationSettings(), userListsInfo.userLists, userListsInfo.defaultUserList);
	}

	/**
	 * Checks if the application is up-to-date based on the provided project versions and application states.
	 *
	 * @param newEmbeddedProjectVersion the new embedded project version for comparison
	 * @param installedSettings the current application settings
	 * @param installedEntry the current project entry
	 * @param newProjectEntry the new project entry for comparison
	 * @return {@code true} if the application is up-to-date, {@code false} otherwise
	 */
	private boolean isUpToDate(String newEmbeddedProjectVersion, EmbeddedApplicationSettings installedSettings,
			ProjectEntry installedEntry, ProjectEntry newProjectEntry) {

		// Both states are looked up by id at call time, not taken from installedSettings.
		final ApplicationDataState applicationDataState = stateCache.getDataState(installedSettings.applicationId());
		final ApplicationProjectState applicationProjectState = stateCache.getProjectState(installedSettings.applicationId());

		log.debug(
				"Check for embedded application update. ProjectVersion: {}, EmbeddedProjectVersion: {}, "
				+ "InstalledProjectHash: {}, NewProjectHash: {}, ApplicationDataState: {}, ApplicationProjectState: {}",
				newEmbeddedProjectVersion,
				installedSettings.embeddedProjectVersion(),
				installedEntry.getHash(),
				newProjectEntry.getHash(),
				applicationDataState,
				applicationProjectState
				);
		// All four must hold: same embedded version, same project hash, data UP_TO_DATE and
		// project COMPATIBLE. Any one failing triggers the full update.
		return newEmbeddedProjectVersion.equals(installedSettings.embeddedProjectVersion())
				&& installedEntry.getHash().equals(newProjectEntry.getHash())
				&& ApplicationDataState.UP_TO_DATE == applicationDataState
				&& ApplicationProjectState.COMPATIBLE == applicationProjectState;
	}

	/**
	 * Converts and updates the specified application identified by {@code applicationId} with the provided
	 * application source and operation context.
	 *
	 * <p>This method performs several steps including loading the application state and settings, checking
	 * if the operation is allowed, preparing the application source, converting the state if necessary,
	 * and then updating the application.</p>
	 *
	 * @param applicationId the identifier of the application to be converted and updated
	 * @param targetVersion the compound version taken from the application settings; not used here
	 * @param applicationSource a supplier providing the persistent application source
	 * @param context the operation context providing necessary context for the conversion and update operation
	 * @return the updated {@code ApplicationInfo} reflecting the state after the conversion and update
	 */
	private ApplicationInfo convertAndUpdate(G5ApplicationId applicationId,
			CompoundVersion targetVersion, Supplier<ApplicationSourcePersistent> applicationSource,
			OperationContext context) {

		log.info("Starting embedded application convert and update.");
		ApplicationState currentState = getApplicationState(applicationId);
		ApplicationSettings settings = getSettings(applicationId);

		// Checked against the freshly loaded state; a refused operation throws before any sources
		// are prepared.
		checkOperationAllowed(EmbeddedApplicationOperation.CONVERT_AND_UPDATE_SILENT, currentState);

		createSafepoint(settings, context);
		// Stays null when no conversion runs, and applyUpdate then gets the unconverted state.
		ApplicationState convertedState = null;

		final ApplicationDataState applicationDataState = stateCache.getDataState(applicationId);
		// Conversion runs only when the data needs it and the application is not in UPDATE_ERROR;
		// in UPDATE_ERROR the update is retried on the current state.
		if (ApplicationDataState.NEEDS_CONVERSION == applicationDataState) {
			if (ApplicationStateType.UPDATE_ERROR != currentState.getState()) {
				convertedState = persistOutcome(convertState(currentState, settings), settings);
				log.info("[applicationId={}] Embedded application convert done.", applicationId);
			}
		}

		final ApplicationActionOutcome outcome;
		try {
			outcome = runUpdate(
					convertedState == null ? currentState : convertedState, settings, applicationSource,
					false, context
					);
		} catch (ApplicationInitializationException e) {
			// ApplicationInitializationException does not leave this method; callers see
			// ApplicationInternalException.
			throw new ApplicationInternalException(() -> e.getLocalizedMessage(), e);
		}

		log.info("[applicationId={}] Embedded application update done.", applicationId);
		final var users = getUserListInfo(applicationId);
		return createApplicationInfo(persistOutcome(outcome, settings), settings, users.userLists, users.defaultUserList);
	}

	/**
	 * Starts the specified application with the given parameters, resulting in the initiation
	 * of the application lifecycle and state transitions based on its current configuration.
	 *
	 * <p>This method stores the current state of the application, converts and updates it, and
	 * writes the new settings. If the application is registered, initializing or failed to
	 * initialize, its initialization process is updated instead of the state.</p>
	 *
	 * @param applicationInfo the {@code ApplicationInfo} object containing the current settings
	 * and status of the application
	 * @param currentState the current {@code ApplicationState} of the application to be started
	 * @param context the {@code OperationContext} for the operation providing necessary context
	 * for execution
	 * @param applicationSource a {@code Supplier} that provides the persistent source of the
	 * application
	 * @return the updated {@code ApplicationInfo} reflecting the new state of the application
	 * @throws IllegalArgumentException if attempting to start an application in an incorrect state
	 */
	private ApplicationInfo startApplication(ApplicationInfo applicationInfo,
			ApplicationState currentState, OperationContext context,
			Supplier<ApplicationSourcePersistent> applicationSource) {

		final ApplicationSettings settings = applicationInfo.getApplicationSettings();
		final G5ApplicationId applicationId = applicationInfo.getApplicationSettings().applicationId();
		final ApplicationStateType stateType = applicationInfo.getApplicationState().getState();

		// For applications still registering or initializing, state lives in the initialization
		// process, so that is updated instead of writing ApplicationState.
		if (stateType == ApplicationStateType.REGISTERED
				|| stateType == ApplicationStateType.INITIALIZING
				|| stateType == ApplicationStateType.INITIALIZATION_ERROR) {

			// The process is read and rewritten in one transaction; a missing process throws
			// IllegalStateException and nothing is written.
			transactionOperations.executeWithoutResult(status -> {
				ApplicationInitializationProcess pr = initializationProcessRepository.find(settings.applicationId())
						.orElseThrow(() -> new IllegalStateException(
								"Application initialization process not found for " + settings.applicationId()))
						.withSettings(settings).withApplicationStateType(currentState.getState());

				initializationProcessRepository.put(pr);
			});
		} else {
			// Otherwise the state is written with a fresh ApplicationState version before the
			// update starts.
			externalStateRepository.write(currentState, new Version("ApplicationState", settings.applicationId()));
		}

		// Runs in the caller's operation, which is exclusive per application id, so no other
		// exclusive operation on the same application overlaps convert and update.
		ApplicationInfo outcome = convertAndUpdate(applicationId, settings.compoundVersion(), applicationSource, context);

		// Only STOPPED counts as success. Any other outcome throws before the new settings are
		// written, so the stored embedded project version stays at its old value.
		if (outcome.getApplicationState().getState() != ApplicationStateType.STOPPED) {
			throw new IllegalArgumentException("Cannot start incorrect state application");
		}
		// Records the bundled version as installed; the next isUpToDate check compares against
		// this value.
		final String embeddedProjectVersion = findEmbeddedSource(settings).getProjectVersion();
		final EmbeddedApplicationSettings result = EmbeddedApplicationSettings.builder((EmbeddedApplicationSettings)settings)
				.setEmbeddedProjectVersion(embeddedProjectVersion)
				.setInstanceVersion(new Version("ApplicationSettings", settings.applicationId()))
				.build();

		// Settings are written in their own transaction after the update has finished.
		runCriticalVoid(() -> {
			transactionOperations.executeWithoutResult(status -> applicationSettingsRepository.write(result));
		});
		final var usersInfo = getUserListInfo(applicationId);
		return createApplicationInfo(outcome.getApplicationState(), result,
				usersInfo.userLists, usersInfo.defaultUserList);
	}

	/**
	 * Restores the specified application identified by {@code applicationId} to the
	 * target state defined by the provided {@code compoundVersion}. This method
	 * carries out several steps including backing up sources, updating application
	 * settings and state, and initializing the application.
	 *
	 * <p>The restore process includes verifying that the operation is allowed,
	 * loading the application state, cleaning up necessary resources, and initializing
	 * the application settings to reflect the new state.</p>
	 *
	 *
	 * @param applicationId the identifier of the application to be restored
	 * @param compoundVersion the target compound version to which the application
	 * should be restored
	 * @param context the operation context providing necessary context for the
	 * restore operation
	 * @return the updated {@code ApplicationInfo} reflecting the state after restoration
	 * @throws ApplicationInternalException if an error occurs during the restore process
	 */
	private ApplicationInfo restoreApplication(G5ApplicationId applicationId,
			CompoundVersion compoundVersion,
			OperationContext context) {
		log.info("[applicationId={}] Starting restore application from safepoint.", applicationId);
		ApplicationState state = getApplicationState(applicationId);

		// Checked before cleanUp, so a refused restore leaves the sources untouched.
		checkOperationAllowed(EmbeddedApplicationOperation.RESTORE_FROM_SAFEPOINT, state);
		projectUpdater.checkAndCancelUpdate(applicationId);

		ApplicationSettings settings = getSettings(applicationId);

		final var usersList = getUserListInfo(applicationId);

		// The initial state is registered before the restore and used later for initialization.
		ApplicationState registeredState = lifecycle.registerState(applicationId);

		checkVersion(settings, compoundVersion);

		// A backup of the sources is taken as an expanded archive directory; it becomes the source
		// of the initialization process built below.
		final ApplicationSourcePersistent backupSource = createBackupSource(ApplicationSourcePersistentType.EXPANDED_ARCHIVE_DIRECTORY, applicationId);

		ApplicationState preparedState = persistOutcome(lifecycle.deleteApplication(state), settings);
		// The delete runs with an empty callback, in the caller's operation, which is exclusive per
		// application id.
		ApplicationActionOutcome outcome = lifecycle.deleteWithCallback(preparedState, () -> {
				});
		if (!outcome.isSuccessful()) {
			// Mirrors startApplication: an application still registering keeps its error in the
			// initialization process, and any other application keeps it in its state.
			if (state.getState() == ApplicationStateType.REGISTERED
					|| state.getState() == ApplicationStateType.INITIALIZING
					|| state.getState() == ApplicationStateType.INITIALIZATION_ERROR) {
				runCriticalVoid(() -> {
					transactionOperations.executeWithoutResult(status -> {
						ApplicationInitializationProcess pr = initializationProcessRepository.find(applicationId)
								.orElseThrow(() -> new IllegalStateException(
										"Initialization process for " + applicationId + " not found"))
								.withApplicationStateType(outcome.getState().getState())
								.withErrorMessage(toErrorMessage(outcome));
						initializationProcessRepository.put(pr);
					});
				});
			} else {
				externalStateRepository.write(outcome.getState(), toErrorMessage(outcome),
						new Version("ApplicationSettings", applicationId));
			}

			// The original restore exception is rethrown after the error has been recorded.
			throw outcome.getProblems();
		}
		final var users = buildEmbeddedUserLists(settings, usersList.userLists, usersList.defaultUserList);

		// A new process is built here, which initializeApplication requires, and it carries the
		// backup source, settings and user lists.
		ApplicationInitializationProcess process = ApplicationInitializationProcess.builder()
				.setApplicationId(applicationId)
				.setInitializationActionType(ApplicationInitializationActionType.RESTORE_FROM_SAFEPOINT)
				.setApplicationStateType(ApplicationStateType.REGISTERED)
				.setCreateContext(ApplicationInitializationProcess.CreateContext.builder()
						.setApplicationId(applicationId)
						.setApplicationSourcePersistent(backupSource)
						.setSettings(settings)
						.setAppUserLists(users.appUserLists)
						.setPermissions(settings.permissions())
						.build())
				.build();

		// The process and the settings are stored in one transaction, so neither is
		// written without the other.
		runCriticalVoid(() -> {
			transactionOperations.executeWithoutResult(status -> {
				initializationProcessRepository.put(process);
				applicationSettingsRepository.write(settings);
			});
		});

		log.info("[applicationId={}] Application registered during restore from safepoint.", applicationId);

		try {
			ApplicationState result = initializeApplication(registeredState, settings, process, context);
			// Settings are re-read after initialization; if none are found, IllegalStateException
			// is thrown.
			return createApplicationInfo(result, applicationSettingsProvider.findSettings(applicationId)
					.orElseThrow(() -> new IllegalStateException("Settings for " + applicationId + " not found.")),
					usersList.userLists, usersList.defaultUserList);
		} catch (ApplicationInitializationException | com.e1c.g5rt.server.validation.api.ValidationException e) {
			// Init and validation exceptions are rethrown as ApplicationInternalException.
			throw new ApplicationInternalException(() -> e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Initializes a new application based on the provided parameters, including the current state,
	 * settings, initialization process, and operation context.
	 *
	 * <p>This method prepares the application state and runs the initialization. On success the
	 * state is persisted and the initialization process and its source are removed; on failure the
	 * initialization process is stored with the error.</p>
	 *
	 * @param state the current {@code ApplicationState} of the application being initialized
	 * @param settings the {@code ApplicationSettings} providing configuration for the application
	 * @param process the {@code ApplicationInitializationProcess} detailing the process of
	 * initializing the application
	 * @param context the {@code OperationContext} providing necessary context for execution
	 * @return the updated {@code ApplicationState} after initialization attempt
	 * @throws IllegalArgumentException if the provided {@code process} is not marked as new
	 */
	private ApplicationState initializeApplication(ApplicationState state,
			ApplicationSettings settings, ApplicationInitializationProcess process,
			OperationContext context) {
		// Only a process built for a new application is accepted; restoreApplication passes one it
		// has just built.
		if (!process.isNew()) {
			throw new IllegalArgumentException("initializationProcess must have been created for a new application.");
		}

		ApplicationState preparedState = persistOutcome(lifecycle.initializeApplication(state), settings);
		// Source preparation runs inside the initialization action, in the caller's operation,
		// which is exclusive per application id.
		ApplicationActionOutcome outcome = lifecycle.initializeAndStop(preparedState,
				() -> filesService.restoreSafepoint(process.getCreateContext().getApplicationSourcePersistent().getPath(),
							settings, context));
		// On success the state is written with no error message, then the process and its source
		// are removed together in one transaction.
		if (outcome.isSuccessful()) {
			externalStateRepository.write(outcome.getState(), null,
					new Version("ApplicationSettings", state.getApplicationId()));

			runCriticalVoid(() -> {
				transactionOperations.executeWithoutResult(status -> {
					initializationProcessRepository.delete(state.getApplicationId());
					filesService.deleteAppSourceFile(
							process.getCreateContext().getApplicationSourcePersistent().getPath());
				});
					});
		} else {
			// On failure the process is kept, marked INITIALIZATION_ERROR with the error message;
			// nothing is thrown here.
			ApplicationInitializationProcess pr = process
					.withApplicationStateType(ApplicationStateType.INITIALIZATION_ERROR)
					.withErrorMessage(toErrorMessage(outcome));

			runCriticalVoid(() -> {
				transactionOperations.executeWithoutResult(status -> initializationProcessRepository.put(pr));
					});
		}

		if (outcome.isSuccessful()) {
			log.info("[applicationId={}] Application initialized. Outcome: {}",
					settings.applicationId(), outcome.getState());
		}
		// The result state is returned for success and failure alike; callers must inspect it.
		return outcome.getState();
	}


	/**
	 * Checks if a specified {@code operation} can be performed given the current {@code state}
	 * of the application. If the operation is not allowed, an
	 * {@link ApplicationOperationException} is thrown.
	 *
	 * @param operation the {@link EmbeddedApplicationOperation} that is being checked
	 * @param state the current {@link ApplicationState} of the application
	 * @throws ApplicationOperationException if the operation cannot be performed in the current state
	 * @see EmbeddedApplicationOperation
	 * @see ApplicationState
	 */
	private void checkOperationAllowed(EmbeddedApplicationOperation operation,
			ApplicationState state) {
		if (!operation.canDoOperation(state.getState())) {
			// The message is built lazily through a supplier.
			throw new ApplicationOperationException(() -> IMessageList.Messages.cannotDoOperationInState(
					operation.getLocalizedActionName().get(),
					state.getApplicationId().serializeToString(), state.getState()));
		}
	}

	/**
	 * Finds the embedded application source based on the provided application settings.
	 *
	 * @param destinationSettings the settings of the application to find the embedded source for
	 * @return the embedded source associated with the given application settings
	 * @throws NoSuchElementException if no embedded source is found
	 * @see EmbeddedApplication
	 */
	@NonNull
	protected EmbeddedApplication findEmbeddedSource(ApplicationSettings destinationSettings) {
		// Sources are matched by publication URI. If several share a URI, any one may be returned.
		// If none matches, Optional.orElseThrow throws NoSuchElementException.
		return embeddedApplications.stream()
				.filter(c -> c.getPublicationUri().equals(destinationSettings.publicationUri()))
				.findAny()
				.orElseThrow();
	}

	/**
	 * Retrieves the source path of the embedded application based on the provided application settings.
	 *
	 * @param destinationSettings the settings of the application to retrieve the source path for
	 * @return the path of the embedded application's source
	 * @throws NoSuchElementException if no embedded source is found for the given settings
	 * @see EmbeddedApplication
	 */
	@NonNull
	protected String getSourcePath(ApplicationSettings destinationSettings) {
		return findEmbeddedSource(destinationSettings).getSourcePath();
	}

	/**
	 * Notifies the embedded listener of the provided application information.
	 *
	 * @param applicationInfo the information about the application to notify the embedded listener about
	 * @see com.e1c.g5rt.server.appmanager.app.embedded.spi.EmbeddedApplicationListener
	 * @see EmbeddedApplication
	 */
	private void notifyEmbeddedListener(ApplicationInfo applicationInfo) {
		final var embeddedListener = findListener(applicationInfo.getApplicationSettings());
		// Without a registered listener nothing is notified.
		if (embeddedListener.isPresent()) {
			embeddedListener.get().onApplicationUpdated(applicationInfo);
		}
	}

	/**
	 * Finds the listener of the embedded application published under the settings' URI.
	 */
	private Optional<EmbeddedApplicationListener> findListener(ApplicationSettings settings) {
		return embeddedApplications.stream()
				.filter(c -> c.getPublicationUri().equals(settings.publicationUri()))
				.map(EmbeddedApplication::getLifecycleCallback)
				.filter(Objects::nonNull)
				.findAny();
	}

	/**
	 * Copies the application's single safepoint archive into a new source directory of the given
	 * type, from which the restore imports it, so that the safepoint itself stays.
	 */
	private ApplicationSourcePersistent createBackupSource(ApplicationSourcePersistentType type,
			G5ApplicationId applicationId) {
		filesService.requireSingleSafepoint(applicationId);
		final ApplicationSourcePersistent source = createSourceFactory().createAppSource(type);
		final Path backups = new ApplicationsInstance(instance.getDataDirectory()).getApplicationBackupsDir(applicationId);
		try (Stream<Path> files = Files.list(backups)) {
			Files.createDirectories(source.getPath());
			for (Path archive : files.filter(f -> f.toString().endsWith(".zip")).collect(Collectors.toList())) {
				Files.copy(archive, source.getPath().resolve(archive.getFileName().toString()));
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return source;
	}

	/**
	 * Creates a runtime context for the specified application settings.
	 *
	 * <p>This method generates a new {@link ApplicationContext2} instance using the provided settings,
	 * which includes application ID, database connection, and other relevant configurations.</p>
	 *
	 * @param settings the settings used to create the runtime context
	 * @return the created {@link ApplicationContext2} instance
	 */
	private ApplicationContext2 createRuntimeContext(ApplicationSettings settings) {
		// The client context is keyed by the serialized application id and the database connection
		// string.
		final var clientContext = runtimeContextFactory.createClientContext(
				settings.applicationId().serializeToString(), settings.database().connectionString());
		final var applicationId = runtimeContextFactory.toApplicationId(settings.applicationId());
		final String version = runtimeContextFactory.getVersion();
		// The start moment is the time of this call, so each call yields a new context.
		final var startingMoment = Instant.now();
		return runtimeContextFactory.createContext(applicationId, version, startingMoment, clientContext,
				null, settings.timeZone());
	}
}
