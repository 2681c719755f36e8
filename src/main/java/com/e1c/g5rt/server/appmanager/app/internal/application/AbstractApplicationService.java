/*
 * Drives one application at a time through its lifecycle (register, initialize from sources,
 * update, start, convert) by asking `lifecycle` for an outcome and then storing that outcome
 * through persistOutcome. persistOutcome is the hub: while the application is registering or
 * initializing, or is being deleted while its initialization record still exists, it updates that
 * record; otherwise it writes state and versioned settings to the external repositories in one
 * transaction. Writes that must not half-fail run through runCritical, which asks the runtime to
 * shut down on any unexpected exception. Subclasses queue their work with submitOperation, keyed
 * by application id, and every settings save notifies the shared settingsListeners under that
 * list's own lock.
 */
package com.e1c.g5rt.server.appmanager.app.internal.application;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.chassis.app.instance.api.IInstance;
import com.e1c.chassis.app.runtime.api.IRuntime;
import com.e1c.chassis.app.runtime.api.ShutdownRequest;
import com.e1c.chassis.gears.concurrent.DeferredInterruptionThreads;
import com.e1c.g5rt.app.manager.domain.application.AnsApplicationSettings;
import com.e1c.g5rt.app.manager.domain.application.ApplicationDataState;
import com.e1c.g5rt.app.manager.domain.application.ApplicationErrorMessage;
import com.e1c.g5rt.app.manager.domain.application.ApplicationInitializationProcess;
import com.e1c.g5rt.app.manager.domain.application.ApplicationOperation;
import com.e1c.g5rt.app.manager.domain.application.ApplicationProjectState;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSettings;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSourceFactory;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSourcePersistent;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSourceTransient;
import com.e1c.g5rt.app.manager.domain.application.ApplicationState;
import com.e1c.g5rt.app.manager.domain.application.ApplicationStateType;
import com.e1c.g5rt.app.manager.domain.application.ApplicationsInstance;
import com.e1c.g5rt.app.manager.domain.application.CompoundVersion;
import com.e1c.g5rt.app.manager.domain.application.DefaultApplicationSettings;
import com.e1c.g5rt.app.manager.domain.application.EmbeddedApplicationSettings;
import com.e1c.g5rt.app.manager.domain.application.Version;
import com.e1c.g5rt.app.manager.domain.application.read.ApplicationInfo;
import com.e1c.g5rt.app.manager.domain.application.read.Safepoint;
import com.e1c.g5rt.app.manager.domain.application.read.StatefulApplicationSettings;
import com.e1c.g5rt.app.manager.domain.userlist.AppUserList;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.server.appmanager.app.api.ApplicationSettingsProvider;
import com.e1c.g5rt.server.appmanager.app.api.ApplicationUserListException;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationInternalException;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationInitializationException;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationNotFoundException;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationOperationException;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationSourceRef;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationSourceResolver;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationUpdateException;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationVersionException;
import com.e1c.g5rt.server.appmanager.app.api.application.FileApplicationSource;
import com.e1c.g5rt.server.appmanager.app.api.application.StreamApplicationSource;
import com.e1c.g5rt.server.appmanager.app.embedded.spi.EmbeddedApplication;
import com.e1c.g5rt.server.appmanager.app.embedded.spi.EmbeddedApplicationFactory;
import com.e1c.g5rt.server.appmanager.app.internal.IMessageList;
import com.e1c.g5rt.server.appmanager.app.internal.TransactionalOperationsBase;
import com.e1c.g5rt.server.appmanager.app.internal.application.appengine.support.AnalyticsRuntimeServiceFacade;
import com.e1c.g5rt.server.appmanager.app.internal.application.appengine.support.ApplicationDataAndProjectStateCache;
import com.e1c.g5rt.server.appmanager.app.internal.application.appengine.support.ApplicationProjectUpdater;
import com.e1c.g5rt.server.appmanager.app.internal.application.appengine.support.ApplicationUserManager;
import com.e1c.g5rt.server.appmanager.app.internal.application.appengine.support.InfobaseInitializer;
import com.e1c.g5rt.server.appmanager.app.internal.application.appengine.support.ProjectInfoReader;
import com.e1c.g5rt.server.appmanager.repo.external.api.IApplicationExternalRepositoryAvailabilityManager;
import com.e1c.g5rt.server.appmanager.repo.external.api.IApplicationExternalRepositoryTransactionManager;
import com.e1c.g5rt.server.appmanager.repo.external.api.IApplicationExternalSettingsRepository;
import com.e1c.g5rt.server.appmanager.repo.external.api.IApplicationExternalStateRepository;
import com.e1c.g5rt.server.appmanager.repo.external.api.IApplicationExternalUserListRepository;
import com.e1c.g5rt.server.appmanager.repo.instance.application.IApplicationInitializationProcessRepository;
import com.e1c.g5rt.server.appmanager.repo.instance.application.IApplicationInstanceSettingsRepository;
import com.e1c.g5rt.server.operations.Operation;
import com.e1c.g5rt.server.operations.OperationBuilder;
import com.e1c.g5rt.server.operations.OperationContext;
import com.e1c.g5rt.server.operations.OperationManager;
import com.e1c.g5rt.server.authmanager.system.SystemAuthManager;
import com.e1c.g5rt.server.validation.api.ValidationFailureException;
import com.e1c.g5rt.server.appmanager.app.api.userlist.UserListAccessException;
import com.e1c.g5rt.server.appmanager.app.api.userlist.UserListConflictException;
import com.e1c.g5rt.usermanager.api.IUserList;
import com.e1c.g5rt.usermanager.api.IUserListDescription;
import com.e1c.g5rt.usermanager.api.IUserManagerFacade;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;

/**
 * Base for application services; transactionOperations, used throughout for repository work, comes
 * from TransactionalOperationsBase.
 */
public abstract class AbstractApplicationService extends TransactionalOperationsBase {

    /**
     * Built from getClass(), so log lines carry the concrete subclass name, not this base class.
     */
    private final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Called after every saveSettings, writeExternalSettings and
     * saveInitializationProcessSettings, in list order, while holding this list's monitor; a
     * listener that throws stops the rest, after the write has already happened.
     */
    protected final List<Consumer<ApplicationSettings>> settingsListeners = new ArrayList<>();

    @Autowired
    protected ApplicationSettingsBuilderDiscoverer settingsBuilderDiscoverer;
    @Autowired
    private IRuntime runtime;
    @Autowired
    protected IApplicationInitializationProcessRepository initializationProcessRepository;
    @Autowired
    protected IApplicationExternalUserListRepository externalUserListRepository;
    @Autowired
    protected IApplicationInstanceSettingsRepository applicationSettingsRepository;
    @Autowired
    protected IApplicationExternalRepositoryTransactionManager externalRepositoryTransactionManager;
    @Autowired
    protected IApplicationExternalSettingsRepository externalSettingsRepository;
    @Autowired
    protected IApplicationExternalStateRepository externalStateRepository;
    @Autowired
    protected ApplicationSettingsProvider applicationSettingsProvider;
    @Autowired
    protected ApplicationLifecycle lifecycle;
    @Autowired
    protected ApplicationProjectUpdater projectUpdater;
    @Autowired
    protected OperationManager operationManager;
    @Autowired
    protected ApplicationDataAndProjectStateCache stateCache;
    @Autowired
    protected ApplicationFilesService filesService;
    @Autowired
    protected IInstance instance;
    @Autowired
    protected ApplicationCacheManager cacheManager;
    @Autowired
    protected IUserManagerFacade userManagerFacade;

    @Autowired
    protected ApplicationFileStorage fileStorage;
    @Autowired
    protected SystemAuthManager systemAuthManager;
    @Autowired
    protected ApplicationSourceResolver<ApplicationSourceTransient> sourceResolver;

    @Autowired
    protected ApplicationUserManager applicationUserManager;
    @Autowired
    protected ProjectInfoReader projectInfoReader;
    @Autowired
    private InfobaseInitializer infobaseInitializer;
    @Autowired
    protected AnalyticsRuntimeServiceFacade analyticsService;
    @Autowired
    protected BotUserManager botUserManager;
    /**
     * Optional injection: with no EmbeddedApplication beans the empty list set here stays, so
     * findEmbeddedApplicationFactory yields an empty Optional.
     */
    @Autowired(required = false)
    protected List<EmbeddedApplication> embeddedApplications = new ArrayList<>();
    @Autowired
    protected IApplicationExternalRepositoryAvailabilityManager externalRepositoryAvailabilityManager;
    @Autowired
    private ResourceLoader resourceLoader;

    /**
     * Runs initialization as three persisted lifecycle steps: initializeApplication, then
     * preUpdate, whose action publishes the process, grants users and records analytics data, and
     * then finishInitialization, which loads the sources and removes the initialization record.
     * Each step's outcome is persisted before the next begins, so a failure is stored with its
     * error. The state returned is the one produced by finishInitialization's final finishUpdate.
     */
    @Nonnull
    protected ApplicationState initializeSources(ApplicationState state, ApplicationSettings settings,
            ApplicationInitializationProcess process, List<UUID> userListIds)
    {
        // While the state is REGISTERED, INITIALIZING or INITIALIZATION_ERROR, persistOutcome
        // writes it into the initialization record, not the external repositories.
        var initializedState = persistOutcome(lifecycle.initializeApplication(state), settings);

        ApplicationActionOutcome outcome = lifecycle.preUpdate(initializedState, () -> {
            // The id comes from the incoming state, not from settings, and is reused by every step
            // inside this action.
            var id = state.getApplicationId();
            // Publishing runs inside runAndCacheStates, together with the UP_TO_DATE data state
            // and COMPATIBLE project state passed for this id.
            cacheManager.runAndCacheStates(
                    id,
                    ApplicationDataState.UP_TO_DATE,
                    ApplicationProjectState.COMPATIBLE,
                    () -> infobaseInitializer.publish(process)
            );

            // Users are granted only after publish has returned, so a publish failure leaves no
            // users created.
            grantUsers(settings, id, userListIds);

            if (settings instanceof AnsApplicationSettings ansSettings) {
                // For AnsApplicationSettings a null or empty v8Url fails with
                // IllegalArgumentException inside the action, before any analytics message is
                // recorded.
                Preconditions.checkArgument(
                        !Strings.isNullOrEmpty(ansSettings.v8Url()),
                        "v8Url must be set for AnsApplication");
                analyticsService.recordAnalyticsMessage(
                        id,
                        ansSettings.v8Url()
                );
            }
        });
        // Persisted whether or not the action succeeded; a failed outcome is stored with its error
        // message.
        persistOutcome(outcome, settings);
        if (outcome.isSuccessful()) {
            logger.info("[applicationId={}] Application initialized. Outcome: {}", settings.applicationId(),
                    outcome.getState());
        }

        // INITIALIZING is handed over as the last state, telling postUpdate which state this
        // sequence started from.
        var sourcesLoadedState = finishInitialization(outcome.getStateOrThrow(), ApplicationStateType.INITIALIZING,
                settings, process);
        logger.info("[applicationId={}] Application sources loaded. Application state is: {}", settings.applicationId(),
                sourcesLoadedState);

        return sourcesLoadedState;
    }

    /**
     * AnsApplicationSettings get exactly one bot user, found or created by botUserManager, and
     * userListIds is ignored. Every other type gets each user of each listed user list created and
     * then enabled for that user's own list. An empty userListIds grants nobody.
     */
    private void grantUsers(ApplicationSettings settings, G5ApplicationId id, List<UUID> userListIds) {
        if (settings instanceof AnsApplicationSettings) {
            var botUser = botUserManager.findOrCreateBotUser(id);
            applicationUserManager.createUser(id, botUser, botUser.name());
        } else {
            userListIds.forEach(userListId -> userManagerFacade.userLocator()
                    .findInUserList(userListId)
                    .forEach(user -> {
                        applicationUserManager.createUser(
                                id,
                                user,
                                user.name()
                        );
                        applicationUserManager.setUserEnabled(
                                id,
                                user.id(),
                                user.userList().id(),
                                true
                        );
                    }));
        }
    }

    /**
     * Finishes initialization: skipUpdate and postUpdate are persisted in turn, postUpdate running
     * initializeProcess under the cached states. Then the initialization record and the uploaded
     * source file are removed, and a final finishUpdate with an empty action is persisted and
     * returned.
     */
    @Nonnull
    private ApplicationState finishInitialization(ApplicationState state, ApplicationStateType lastState,
            ApplicationSettings settings,
            ApplicationInitializationProcess process
    )
    {
        var sourcesLoadedState = persistOutcome(lifecycle.skipUpdate(state), settings);
        ApplicationActionOutcome outcome = lifecycle.postUpdate(
                sourcesLoadedState,
                lastState,
                () -> cacheManager.runAndCacheStates(
                        settings.applicationId(),
                        ApplicationDataState.UP_TO_DATE,
                        ApplicationProjectState.COMPATIBLE,
                        () -> infobaseInitializer.initializeProcess(process)
                )
        );
        // The finally block runs the cleanup even when persisting the postUpdate outcome throws.
        try {
            persistOutcome(outcome, settings);
        }
        finally {
            // Record and file removal share one transaction inside runCriticalVoid, so a failure
            // here also requests a runtime shutdown. Once the record is gone, persistOutcome must
            // no longer receive an initialization-state outcome for this app, or its lookup throws
            // IllegalStateException.
            runCriticalVoid(() -> transactionOperations.executeWithoutResult(status -> {
                // удаление из таблицы процессов инициализаций
                initializationProcessRepository.delete(settings.applicationId());
                // удаление файла с исходниками
                filesService.deleteAppSourceFile(process.getCreateContext().getApplicationSourcePersistent().getPath());
            }));
        }
        if (outcome.isSuccessful()) {
            logger.info("[applicationId={}] Cannot apply application configuration. Outcome: {}",
                    settings.applicationId(),
                    outcome.getState());
        }

        // Uses getState rather than getStateOrThrow, so the finishing step is built from the
        // postUpdate outcome whether or not it succeeded.
        var finishOutcome = lifecycle.finishUpdate(outcome.getState(), () -> {});
        persistOutcome(finishOutcome, settings);

        // The finishUpdate outcome is persisted before getStateOrThrow reads it, so its result is
        // stored first.
        return finishOutcome.getStateOrThrow();
    }


    /**
     * Resolves a location (a {@code classpath:} or {@code file:} location or a URL) to a resource
     * that exists.
     */
    protected Resource loadResource(String location) throws IOException {
        // ResourceLoader returns a handle even for a location that does not exist, hence the
        // explicit exists() check.
        Resource resource = resourceLoader.getResource(location);
        if (!resource.exists()) {
            throw new FileNotFoundException(location);
        }
        return resource;
    }

    /**
     * Turns a source reference into a transient source: a FileApplicationSource is resolved
     * through fileStorage by its file id, and a StreamApplicationSource uses its stream directly.
     * Any other type, including null, which matches neither instanceof check, ends in
     * ApplicationInternalException.
     */
    protected ApplicationSourceTransient buildSourceTransient(G5ApplicationId id, ApplicationSourceRef sourceRef) {
        if (sourceRef instanceof FileApplicationSource fileSourceRef) {
            try {
                return ApplicationSourceTransient.build(id, fileStorage.resolveFile(fileSourceRef.getFileId()));
            }
            catch (IOException e) {
                // IOException from resolving the stored file is rethrown unchecked, keeping the
                // original as cause and its localized message.
                throw new ApplicationInternalException(e::getLocalizedMessage, e);
            }
        }
        if (sourceRef instanceof StreamApplicationSource streamSourceRef) {
            return ApplicationSourceTransient.build(id, streamSourceRef.getStream());
        }

        throw new ApplicationInternalException(() -> IMessageList.Messages.cannotLoadApplicationProjectState(id));
    }

    /**
     * Сохраняет состояние и настройки приложения в хранилище.
     */
    @Nonnull
    protected ApplicationState persistOutcome(ApplicationActionOutcome outcome, ApplicationSettings settings) {
        try {
            // The body runs through DeferredInterruptionThreads; its InterruptedException and
            // ExecutionException are translated below, and the body returns null because only its
            // writes matter.
            DeferredInterruptionThreads.inDeferredInterruptionThreadSync(() -> {
                // These three states mean the application is still being created, so its state
                // lives in the initialization record.
                var isInitializationState = EnumSet.of(ApplicationStateType.REGISTERED, ApplicationStateType.INITIALIZING,
                        ApplicationStateType.INITIALIZATION_ERROR)
                                .contains(outcome.getState().getState());
                var isInitializationProcessExists = false;
                // A DELETING or DELETE_ERROR application still goes to the initialization record
                // if one exists. For example, DELETING with a record updates the record; DELETING
                // without one writes externally.
                if (EnumSet.of(ApplicationStateType.DELETING, ApplicationStateType.DELETE_ERROR)
                        .contains(outcome.getState().getState())) {
                    // runCritical here means a failing lookup requests a runtime shutdown before
                    // rethrowing.
                    isInitializationProcessExists = runCritical(() -> transactionOperations.execute(
                            p -> initializationProcessRepository.find(settings.applicationId()).isPresent()));
                }

                if (isInitializationState || isInitializationProcessExists) {
                    runCriticalVoid(() -> {
                        // Обновление информации о состоянии приложения в таблице запущенных процессов.
                        transactionOperations.executeWithoutResult(status -> {
                            // The record must exist; if it does not, the IllegalStateException
                            // passes through runCriticalVoid and therefore also requests a
                            // shutdown.
                            var process = initializationProcessRepository.find(settings.applicationId())
                                    .orElseThrow(
                                            () -> new IllegalStateException(
                                                    "Application initialization process not found for " + settings.applicationId())
                                    );
                            var updatedProcess = process
                                    .withApplicationStateType(outcome.getState().getState());
                            // Settings are copied into the record only while the process is still
                            // new.
                            if (process.isNew()) {
                                updatedProcess = updatedProcess.withSettings(settings);
                            }
                            // An error message is attached only for a failed outcome, built from
                            // its problems.
                            if (!outcome.isSuccessful()) {
                                updatedProcess = updatedProcess.withErrorMessage(ApplicationErrorMessage.fromLocalizedException(
                                                outcome.getState().getApplicationId(),
                                                ApplicationExceptions.toRuntimeException(outcome.getProblems())
                                        )
                                );
                            }
                            initializationProcessRepository.put(updatedProcess);
                        });
                    });
                }
                else {
                    // The external version is built from the fixed kind name and the application
                    // id, the same way writeSettingsVersion builds it.
                    var externalVersion = new Version("ApplicationSettings", settings.applicationId());

                    ApplicationSettings updatedSettings;
                    // Each concrete settings type has its own builder. Anything that is neither
                    // Default nor Embedded is cast to AnsApplicationSettings, and another type
                    // fails there with ClassCastException.
                    if (settings instanceof DefaultApplicationSettings defaultSettings) {
                        updatedSettings = DefaultApplicationSettings.builder(defaultSettings)
                                .setExternalVersion(externalVersion)
                                .build();
                    }
                    else if (settings instanceof EmbeddedApplicationSettings embeddedSettings) {
                        updatedSettings = EmbeddedApplicationSettings.builder(embeddedSettings)
                                .setExternalVersion(externalVersion)
                                .build();
                    }
                    else {
                        updatedSettings = AnsApplicationSettings.builder((AnsApplicationSettings) settings)
                                .setExternalVersion(externalVersion)
                                .build();
                    }
                    // State and settings are written in one external transaction for this
                    // application id; the state entry carries the new external version.
                    externalRepositoryTransactionManager.inTransaction(
                            () -> {
                                if (outcome.isSuccessful()) {
                                    // A successful outcome stores no error message.
                                    externalStateRepository.write(outcome.getState(),
                                            null,
                                            updatedSettings.compoundVersion().externalVersion());
                                }
                                else {
                                    ApplicationInternalException e = outcome.getProblems();
                                    // A failed outcome must carry its problems; otherwise
                                    // IllegalStateException is thrown before anything is written.
                                    Preconditions.checkState(e != null, "e must not be null");
                                    externalStateRepository.write(outcome.getState(),
                                            ApplicationErrorMessage.fromLocalizedException(
                                                    outcome.getState().getApplicationId(),
                                                    e
                                            ),
                                            updatedSettings.compoundVersion().externalVersion());
                                }
                                // Settings are written after the state, inside the same
                                // transaction.
                                externalSettingsRepository.write(updatedSettings);
                                return null;
                            },
                            updatedSettings.applicationId()

                    );
                }
                return null;
            });
        }
        catch (InterruptedException e) {
            // The interrupt flag is restored before wrapping, so callers further up can still see
            // the interruption.
            Thread.currentThread().interrupt();
            throw new InterruptedWaitException(e.getMessage(), e);
        }
        catch (ExecutionException e) {
            // A runtime cause, such as ApplicationInternalException or IllegalStateException from
            // the body, is rethrown unchanged; only a checked cause is wrapped in
            // AsyncExecutionException.
            var cause = e.getCause();
            if (cause instanceof RuntimeException re) {
                throw re;
            }
            throw new AsyncExecutionException(e.getMessage(), e);
        }

        // Runs only after the writes above, so a failed outcome's error is stored before
        // getStateOrThrow handles it.
        return outcome.getStateOrThrow();
    }

    protected void persistSettings(ApplicationSettings settings) {
        // Writes only to the external settings repository and notifies no settingsListeners.
        writeSettingsVersion(settings);
    }

    @SneakyThrows
    protected <T> T runCritical(Callable<T> callable) {
        try {
            return callable.call();
        }
        catch (ValidationFailureException | UserListAccessException | UserListConflictException e) {
            throw e;
        }
        catch (Exception e) {
            runtime.requestShutdown(ShutdownRequest.ofReason(IMessageList.Messages.exceptionInCriticalSection()));
            throw e;
        }
    }

    /**
     * Runnable form of runCritical. Runtime exceptions are rethrown as they are; a checked
     * exception, which could only arrive sneakily thrown, is swallowed here after runCritical has
     * already requested the shutdown.
     */
    protected void runCriticalVoid(Runnable runnable) {
        try {
            runCritical(() -> {
                runnable.run();
                return null;
            });
        }
        catch (RuntimeException rte) {
            throw rte;
        }
        catch (Exception ignored) {
            // ignored
        }
    }

    @Nullable
    protected ApplicationState findApplicationState(G5ApplicationId applicationId) {
        // Returns null when the provider knows no stateful settings for the id;
        // getApplicationState below throws ApplicationNotFoundException in that case instead.
        return applicationSettingsProvider.findStatefulSettings(applicationId)
                .map(e -> new ApplicationState(e.getSettings().applicationId(), e.getState()))
                .orElse(null);
    }

    @Nonnull
    protected ApplicationState getApplicationState(G5ApplicationId applicationId) {
        return applicationSettingsProvider.findStatefulSettings(applicationId)
                .map(e -> new ApplicationState(e.getSettings().applicationId(), e.getState()))
                .orElseThrow(() -> new ApplicationNotFoundException(applicationId));

    }

    /**
     * While a new initialization record exists, the user lists come from its create context;
     * otherwise, or when that context has no lists, the external repository answers. For lists A
     * (default) and B the result is [A, B] with default A. An empty set, or one with no default
     * entry, fails with IllegalStateException; with several defaults findAny picks one of them.
     */
    @Nullable
    protected IApplicationExternalUserListRepository.ApplicationUserListInfo getUserListInfo(G5ApplicationId applicationId) {
        // The record lookup runs in its own transaction, separate from the external repository
        // read at the end.
        var appUserLists = transactionOperations.execute(status -> {
            var initProcess = initializationProcessRepository.find(applicationId).orElse(null);
            if (initProcess != null && initProcess.isNew()) {
                return initProcess.getCreateContext().getAppUserLists();
            }

            return null;
        });
        if (appUserLists != null) {
            var defaultUserList = appUserLists.stream()
                    .filter(AppUserList::isDefault)
                    .findAny()
                    .map(AppUserList::userListId)
                    .orElseThrow(() -> new IllegalStateException(
                            "A default user list for application " + applicationId.serializeToString() + " not found."
                    ));
            var userLists = appUserLists.stream()
                    .map(AppUserList::userListId)
                    .collect(Collectors.toList());
            return new IApplicationExternalUserListRepository.ApplicationUserListInfo(userLists, defaultUserList);
        }
        return externalUserListRepository.getApplicationUserListsInfo(applicationId);
    }

    @Nullable
    protected ApplicationSettings findSettings(G5ApplicationId applicationId) {
        // Returns null both when the application is unknown and when its stateful entry has no
        // settings.
        return applicationSettingsProvider.findStatefulSettings(applicationId)
                .map(StatefulApplicationSettings::getSettings)
                .orElse(null);
    }

    /**
     * The settings are committed in their own transaction before the listeners run, so a listener
     * failure does not undo the write.
     */
    protected void saveSettings(ApplicationSettings newSettings) {
        transactionOperations.executeWithoutResult(status -> {
            applicationSettingsRepository.write(newSettings);
        });

        synchronized (settingsListeners) {
            for (var settingsListener : settingsListeners) {
                settingsListener.accept(newSettings);
            }
        }
    }

    protected void writeExternalSettings(ApplicationSettings newSettings) {
        // Not wrapped in any transaction here; the caller decides whether an external transaction
        // surrounds it.
        externalSettingsRepository.write(newSettings);

        synchronized (settingsListeners) {
            for (var settingsListener : settingsListeners) {
                settingsListener.accept(newSettings);
            }
        }
    }

    /**
     * Replaces the settings stored in an existing initialization record, then notifies listeners.
     * A missing record throws IllegalStateException inside the transaction, and listeners are not
     * called.
     */
    protected void saveInitializationProcessSettings(G5ApplicationId applicationId, ApplicationSettings newSettings) {
        transactionOperations.executeWithoutResult(status -> {
            var process = initializationProcessRepository.find(applicationId)
                    .orElseThrow(() -> new IllegalStateException(
                            "Application initialization process not found for " + applicationId)
                    )
                    .withSettings(newSettings);
            initializationProcessRepository.put(process);
        });
        synchronized (settingsListeners) {
            for (var settingsListener : settingsListeners) {
                settingsListener.accept(newSettings);
            }
        }
    }

    @Nonnull
    protected ApplicationSettings getSettings(G5ApplicationId applicationId) {
        var settings = findSettings(applicationId);

        if (settings == null) {
            throw new ApplicationInternalException(() -> IMessageList.Messages.cannotFindSettings(applicationId));
        }

        return settings;
    }

    /**
     * Answers through projectUpdater.checkAndCancelUpdate, the same call the rollback actions in
     * runUpdate use.
     */
    protected boolean hasPendingUpdate(ApplicationSettings settings) {
        return projectUpdater.checkAndCancelUpdate(settings.applicationId());
    }

    /**
     * Проверяет приложение и обновляет его конфигурацию из переданных исходников.
     *
     * @param settings           настройки обновляемого приложения
     * @param updatedSourceMaker поставщик исходников приложения для обновления
     */
    protected boolean prepareAndApplyUpdate(
            ApplicationSettings settings,
            Supplier<ApplicationSourcePersistent> updatedSourceMaker,
            OperationContext ctx
    ) {
        // The supplier is called exactly once, and the source is validated before the
        // configuration is updated from it.
        var persistent = updatedSourceMaker.get();
        projectUpdater.validateApplication(settings, persistent);
        return projectUpdater.updateConfiguration(settings, persistent);
    }

    protected void requirePreparedUpdate(ApplicationSettings settings) {
        // An update counts as prepared only when projectUpdater reports dynamic changes for these
        // settings.
        if (!projectUpdater.hasDynamicChanges(settings)) {
            throw new ApplicationUpdateException(IMessageList.Messages::thereIsNoPreparedUpdateExist);
        }
    }

    /**
     * Runs an update as persisted lifecycle steps: transit, runUpdate, then apply (with rollback
     * on the source path), and returns the finishUpdate outcome without persisting it, leaving
     * that to the caller. With a sourceMaker the new sources are fetched and validated first.
     * Without one, an update prepared earlier must already exist.
     */
    protected ApplicationActionOutcome runUpdate(
            ApplicationState state,
            ApplicationSettings settings,
            @Nullable Supplier<ApplicationSourcePersistent> sourceMaker,
            boolean skipAccountCheck,
            OperationContext operationContext
    ) {
        if (sourceMaker != null) {
            // The lambdas cannot assign a local variable, so the source made during the transit
            // step is passed on to the later steps through this holder.
            var appSourcePersistenceHolder = new AtomicReference<ApplicationSourcePersistent>();
            var transitioningState = persistOutcome(
                    lifecycle.transit(state, state.getState(), () -> {
                        // The source is created inside the transit action, so a failure to make or
                        // validate it becomes that step's outcome.
                        appSourcePersistenceHolder.set(sourceMaker.get());
                        projectUpdater.validateApplication(settings, appSourcePersistenceHolder.get());
                    }),
                    settings);

            var loadingState = persistOutcome(
                    lifecycle.runUpdate(transitioningState, state.getState(), () -> {
                        projectUpdater.updateConfiguration(settings, appSourcePersistenceHolder.get());
                        if (skipAccountCheck) {
                            // A safepoint is taken only when skipAccountCheck is true, after the
                            // configuration update has completed.
                            createSafepoint(settings, operationContext);
                        }
                    }),
                    settings);

            // If applying, or persisting the apply outcome, throws, the uploaded source file is
            // deleted before rethrowing; failures in the earlier steps do not delete it here.
            try {
                persistOutcome(
                        lifecycle.updateWithRollback(loadingState, state.getState(),
                                () -> projectUpdater.applyUpdate(settings),
                                () -> {
                                    try {
                                        // The rollback only logs a failed cancel, so the original
                                        // apply failure remains the reported one.
                                        projectUpdater.checkAndCancelUpdate(settings.applicationId());
                                    }
                                    catch (Exception e) {
                                        logger.warn(
                                                "Failed to cancel application {} update. Though some garbage might have remained application is operable (providing that it was before).",
                                                settings.applicationId());
                                    }
                                }
                        ),
                        settings
                );
            }
            catch (Exception e) {
                filesService.deleteAppSourceFile(appSourcePersistenceHolder.get().getPath());
                throw e;
            }

            // finishUpdate starts from the transit state, not from the state after apply.
            return lifecycle.finishUpdate(transitioningState, () -> projectUpdater.finishUpdate(settings.applicationId()));
        }
        else {
            // Обновление с использованием применения ранее загруженных данных

            var transitioningState = persistOutcome(
                    lifecycle.transit(state, state.getState(), () -> {
                        // With no prepared update, the transit step fails with
                        // ApplicationInitializationException carrying the preparedUpdateNotFound
                        // message.
                        if (!projectUpdater.hasDynamicChanges(settings)) {
                            throw new ApplicationInitializationException(() -> IMessageList.Messages.preparedUpdateNotFound(state.getApplicationId()));
                        }
                    }), settings);

            var loadingState = persistOutcome(
                    lifecycle.runUpdate(transitioningState, state.getState(), () -> {
                        if (skipAccountCheck) {
                            createSafepoint(settings, operationContext);
                        }
                    }),
                    settings);

            // This path uses postUpdate, which has no rollback action, unlike the source path.
            persistOutcome(
                    lifecycle.postUpdate(loadingState, state.getState(),
                            () -> projectUpdater.applyUpdate(settings)
                    ),
                    settings);
            return lifecycle.finishUpdate(transitioningState, () -> projectUpdater.finishUpdate(settings.applicationId()));
        }
    }

    /**
     * Same sequence as the source path of runUpdate, except that the transit step applies dynamic
     * settings instead of loading sources, and no file needs deleting on failure. The finishUpdate
     * outcome is again returned unpersisted.
     */
    protected ApplicationActionOutcome runUpdateWithoutSource(
            ApplicationState state,
            ApplicationSettings settings,
            boolean skipAccountCheck,
            OperationContext operationContext
    ) {

        var transitioningState = persistOutcome(
                lifecycle.transit(state, state.getState(), () -> projectUpdater.applyDynamicSettings(settings)),
                settings
        );
        var loadingState = persistOutcome(
                lifecycle.runUpdate(transitioningState, state.getState(), () -> {
                    if (skipAccountCheck) {
                        createSafepoint(settings, operationContext);
                    }
                }),
                settings
        );
        persistOutcome(
                lifecycle.updateWithRollback(loadingState,
                        state.getState(),
                        () -> projectUpdater.applyUpdate(settings),
                        () -> {
                            try {
                                // As in runUpdate, a failed cancel is only logged, so the apply
                                // failure is what propagates.
                                projectUpdater.checkAndCancelUpdate(settings.applicationId());
                            }
                            catch (Exception e) {
                                logger.warn(
                                        "Failed to cancel application {} update. Though some garbage might have remained application is operable (providing that it was before).",
                                        settings.applicationId());
                            }
                        }
                ),
                settings
        );
        return lifecycle.finishUpdate(transitioningState, () -> projectUpdater.finishUpdate(settings.applicationId()));
    }

    protected ApplicationActionOutcome convertState(ApplicationState state, ApplicationSettings settings) {
        // Only the conversion step is persisted; the convertWithError outcome is returned for the
        // caller to persist.
        var sourcesLoadedState = persistOutcome(lifecycle.convertApplication(state), settings);
        return lifecycle.convertWithError(sourcesLoadedState);
    }

    /**
     * Stamps the settings with an external version derived from the application id and writes them
     * to the external repository without notifying listeners. Types other than Default and
     * Embedded are cast to AnsApplicationSettings.
     */
    protected void writeSettingsVersion(ApplicationSettings settings) {
        final ApplicationSettings newSettings;
        if (settings instanceof DefaultApplicationSettings defaultSettings) {
            newSettings = DefaultApplicationSettings.builder(defaultSettings)
                    .setExternalVersion(new Version("ApplicationSettings", settings.applicationId()))
                    .build();
        }
        else if (settings instanceof EmbeddedApplicationSettings embeddedSettings) {
            newSettings = EmbeddedApplicationSettings.builder(embeddedSettings)
                    .setExternalVersion(new Version("ApplicationSettings", settings.applicationId()))
                    .build();
        }
        else {
            newSettings = AnsApplicationSettings.builder((AnsApplicationSettings) settings)
                    .setExternalVersion(new Version("ApplicationSettings", settings.applicationId()))
                    .build();
        }

        externalSettingsRepository.write(newSettings);
    }

    @Nonnull
    protected <R> Operation<R> runOperation(G5ApplicationId applicationId, Function<OperationContext, R> action,
            String actionName)
    {
        // Exclusive by default: parallel execution and read-only are both off, and no resource
        // suffix is used.
        return submitOperation(applicationId, action, actionName, false, false, null);
    }

    @Nonnull
    protected <R> Operation<R> submitOperation(
            G5ApplicationId applicationId,
            Function<OperationContext,
                    R> action,
            String actionName,
            boolean allowMultipleParallelExecute,
            boolean readOnly,
            @Nullable String resourceSuffix)
    {
        // Queued external operations for this application are run first; if that fails, the error
        // is logged and rethrown, and no operation is submitted.
        try {
            ApplicationExceptions.callUnchecked(() -> {
                externalRepositoryAvailabilityManager.tryToExecuteOperations(applicationId, true);
                return null;
            });
        }
        catch (Exception e) {
            logger.error("Failed to execute queued DB operations. This error will also be logged as a failure of current App Manager operation.", e);
            throw e;
        }
        // Work started from a thread whose name begins with "Lifecycle-activator" is grouped
        // separately, under "applications-embedded".
        var resourceGroup = Thread.currentThread().getName().startsWith("Lifecycle-activator")
                ? "applications-embedded"
                : "applications";

        // The resource id is the serialized application id, plus "-" and the suffix when one is
        // given, for example "<id>-backup" for the suffix "backup". The action is wrapped so its
        // exceptions go through ApplicationExceptions.callUnchecked when it runs.
        return operationManager.submit(OperationBuilder.forAction(wrapUnchecked(action))
                .resourceId(resourceSuffix == null ? applicationId.serializeToString() : applicationId.serializeToString() + "-" + resourceSuffix)
                .resourceGroup(resourceGroup)
                .name(actionName)
                .allowParallel(allowMultipleParallelExecute)
                .readOnly(readOnly)
                .property("appId", applicationId.toString())
                .build()
        );
    }

    protected ApplicationState resolveState(G5ApplicationId applicationId) {
        // Maps the stored state to the state a start can proceed from; see checkStartState.
        // resolveStateAgain below runs the same lookup.
        return checkStartState(applicationId, findApplicationState(applicationId));
    }

    protected ApplicationState resolveStateAgain(G5ApplicationId applicationId) {
        return checkStartState(applicationId, findApplicationState(applicationId));
    }

    /**
     * One branch per settings type, since the builder takes each concrete type. Anything that is
     * neither Ans nor Embedded is cast to DefaultApplicationSettings. Data and project states are
     * read from stateCache, not from state.
     */
    @Nonnull
    protected ApplicationInfo createApplicationInfo(
            ApplicationState state,
            ApplicationSettings settings,
            List<UUID> userLists,
            UUID defaultUserListId
    )
    {
        if (settings instanceof AnsApplicationSettings ansSettings) {
            return new ApplicationInfo.Builder()
                    .setApplicationState(state)
                    .setApplicationSettings(ansSettings)
                    .setApplicationDataState(stateCache.getDataState(state.getApplicationId()))
                    .setApplicationConfigurationState(stateCache.getProjectState(state.getApplicationId()))
                    .setUserLists(userLists, defaultUserListId)
                    .build();
        }
        else if (settings instanceof EmbeddedApplicationSettings embeddedSettings) {
            return new ApplicationInfo.Builder()
                    .setApplicationState(state)
                    .setApplicationSettings(embeddedSettings)
                    .setApplicationDataState(stateCache.getDataState(state.getApplicationId()))
                    .setApplicationConfigurationState(stateCache.getProjectState(state.getApplicationId()))
                    .setUserLists(userLists, defaultUserListId)
                    .build();
        }
        else {
            return new ApplicationInfo.Builder()
                    .setApplicationState(state)
                    .setApplicationSettings((DefaultApplicationSettings) settings)
                    .setApplicationDataState(stateCache.getDataState(state.getApplicationId()))
                    .setApplicationConfigurationState(stateCache.getProjectState(state.getApplicationId()))
                    .setUserLists(userLists, defaultUserListId)
                    .build();
        }
    }

    protected static String describeId(G5ApplicationId id) {
        // For an id printing as abc, this yields (id "abc").
        return "(id \"" + id + "\")";
    }

    @Nonnull
    protected ApplicationState stateFromOptional(G5ApplicationId id, Optional<StatefulApplicationSettings> statefulSettings) {
        // An empty Optional means an unknown application and yields ApplicationNotFoundException.
        var settings = statefulSettings
                .orElseThrow(() -> new ApplicationNotFoundException(id));
        return new ApplicationState(id, settings.getState());
    }

    @Nonnull
    protected ApplicationSettings settingsFromOptional(G5ApplicationId id, Optional<StatefulApplicationSettings> statefulSettings) {
        // An empty Optional gives ApplicationNotFoundException, while a present entry without
        // settings gives ApplicationInternalException.
        var settings = statefulSettings.orElseThrow(() -> new ApplicationNotFoundException(id))
                .getSettings();
        if (settings == null) {
            throw new ApplicationInternalException(() -> IMessageList.Messages.cannotFindSettings(id));
        }

        return settings;
    }

    protected void requireExists(G5ApplicationId id, Optional<StatefulApplicationSettings> statefulSettings) {
        if (statefulSettings.isEmpty()) {
            throw new ApplicationNotFoundException(id);
        }
    }

    @Nonnull
    protected Safepoint createSafepoint(ApplicationSettings settings, OperationContext operationContext) {
        // The archive is created by filesService; only its id is kept in the returned Safepoint,
        // and its path appears only in the log line.
        var archiveDescr = filesService.createSafepoint(settings, operationContext);
        logger.info("[applicationId={}] A safepoint {} was created at {}",
                settings.applicationId(),
                archiveDescr.getId(),
                archiveDescr.archivePath());
        return Safepoint.ofId(archiveDescr.getId());
    }

    @Nonnull
    protected ApplicationState prepareForStartup(ApplicationSettings settings, ApplicationState currentState) {
        // An ApplicationInitializationException from the prepare step is rethrown as
        // ApplicationInternalException. Failures from runApplication propagate as they are.
        ApplicationState startingState;
        try {
            // startApplication and runApplication are each persisted, so the starting state is
            // stored before the application is run.
            startingState = persistOutcome(lifecycle.startApplication(currentState), settings);
        }
        catch (ApplicationInitializationException ex) {
            throw new ApplicationInternalException(ex::getLocalizedMessage, ex);
        }

        return persistOutcome(lifecycle.runApplication(startingState), settings);
    }

    protected void checkVersion(ApplicationSettings settings, CompoundVersion compoundVersion) {
        // Compares the full compound version, so any differing part is rejected.
        if (!settings.compoundVersion().equals(compoundVersion)) {
            throw new ApplicationVersionException(() -> IMessageList.Messages.incorrectApplicationVersion(
                            settings.applicationId().serializeToString(),
                            compoundVersion,
                            settings.compoundVersion())
            );
        }
    }

    protected void checkInstanceVersion(ApplicationSettings settings, CompoundVersion compoundVersion) {
        // Only the instance part is compared; the external part may differ.
        if (!settings.compoundVersion().instanceVersion().equals(compoundVersion.instanceVersion())) {
            throw new ApplicationVersionException(() -> IMessageList.Messages.incorrectApplicationInstanceVersion(
                            settings.applicationId().serializeToString(),
                            settings.compoundVersion().instanceVersion(),
                            compoundVersion.instanceVersion())
            );
        }
    }

    /**
     * The checks run in a fixed order: unknown stored external version, then an unknown supplied
     * one, then a mismatch. Each failure throws ApplicationVersionException with its own message.
     */
    protected void checkExternalVersion(ApplicationSettings settings, CompoundVersion compoundVersion) {
        if (!settings.compoundVersion().isExternalVersionKnown()) {
            throw new ApplicationVersionException(() -> IMessageList.Messages.cantAccessExternalVersion(
                            settings.applicationId().serializeToString())
            );
        }
        if (!compoundVersion.isExternalVersionKnown()) {
            throw new ApplicationVersionException(() -> IMessageList.Messages.externalVersionNotSpecified(
                            settings.applicationId().serializeToString())
            );
        }
        if (!settings.compoundVersion().externalVersion().equals(compoundVersion.externalVersion())) {
            throw new ApplicationVersionException(() -> IMessageList.Messages.incorrectApplicationExternalVersion(
                            settings.applicationId().serializeToString(),
                            settings.compoundVersion().externalVersion(),
                            compoundVersion.externalVersion())
            );
        }
    }

    @Nonnull
    protected ApplicationSourceFactory createSourceFactory() {
        // A new factory is created on each call, rooted at the instance data directory.
        return new ApplicationSourceFactory(new ApplicationsInstance(instance.getDataDirectory()));
    }

    /**
     * With no ids given, a new user list with a random id is registered and becomes the only,
     * default, entry. Otherwise each given id becomes an entry whose default flag is set when it
     * equals defaultUserListId. Unknown ids either abort with ApplicationUserListException or are
     * only logged and kept, depending on failOnMissingUserLists.
     */
    protected UserListsPlan buildUserLists(ApplicationSettings settings,
            List<UUID> userListIds,
            UUID defaultUserListId,
            boolean failOnMissingUserLists)
    {
        var appId = settings.applicationId();
        List<UUID> userLists = new ArrayList<>();
        Set<AppUserList> appUserLists;
        UUID defaultList;
        if (userListIds.isEmpty()) {
            appUserLists = new HashSet<>();
            IUserList newUserList = userManagerFacade.userListManager()
                    .registerUserList(UUID.randomUUID(), "User list for app " + appId.serializeToString());
            appUserLists.add(AppUserList.newBuilder()
                    .withAppId(appId)
                    .withUserListId(newUserList.id())
                    .withDefault(true)
                    .createAppUserList()
            );
            defaultList = newUserList.id();
        }
        else {
            // One lookup for all the ids; the found ids are then checked per given id.
            var foundUserListIds = userManagerFacade.userListLocator()
                    .findByIds(userListIds)
                    .stream()
                    .map(IUserListDescription::id)
                    .collect(Collectors.toList());
            appUserLists = userListIds
                    .stream()
                    .map(uuid -> {
                        // The entry is built even when the id was not found and
                        // failOnMissingUserLists is false.
                        if (!foundUserListIds.contains(uuid)) {
                            if (failOnMissingUserLists) {
                                throw new ApplicationUserListException(() -> IMessageList.Messages.cannotFindUserList(uuid.toString()));
                            }
                            else {
                                logger.warn(" User list with id {} is not found", uuid);
                            }
                        }
                        return AppUserList.newBuilder()
                                .withAppId(appId)
                                .withUserListId(uuid)
                                .withDefault(defaultUserListId.equals(uuid))
                                .createAppUserList();
                    })
                    .collect(Collectors.toSet());
            defaultList = defaultUserListId;
        }
        return new UserListsPlan(List.copyOf(appUserLists), defaultList, userLists);
    }

    /**
     * When an embedded application matches the settings' publication URI, its factory decides the
     * user lists. Otherwise the plan carries null lists and only the given default, so callers
     * must handle null in both list fields.
     */
    protected UserListsPlan buildEmbeddedUserLists(
            ApplicationSettings settings,
            List<UUID> userListIds,
            UUID defaultUserListId)
    {
        var appId = settings.applicationId();
        var embeddedFactory = findEmbeddedApplicationFactory(settings);
        if (embeddedFactory.isPresent()) {
            var userLists = embeddedFactory.get()
                    .createUserLists(appId, userListIds, defaultUserListId);
            return new UserListsPlan(userLists.appUserLists, userLists.defaultUserListId, userLists.userListIds);
        }
        return new UserListsPlan(null, defaultUserListId, null);
    }

    protected Optional<EmbeddedApplicationFactory> findEmbeddedApplicationFactory(ApplicationSettings settings) {
        // Matches on publication URI equality; if several embedded applications share it, findAny
        // returns one of them.
        return embeddedApplications.stream()
                .filter(r -> r.getPublicationUri().equals(settings.publicationUri()))
                .map(EmbeddedApplication::getFactory)
                .findAny();
    }

    @Nonnull
    protected ApplicationState registerApplication(
            ApplicationSettings settings,
            ApplicationInitializationProcess process,
            OperationContext ctx
    )
    {
        // The registered state is produced before the writes and returned as is; the process
        // record stores the state type of the process passed in.
        var appId = settings.applicationId();
        var state = lifecycle.registerState(appId);

        runCriticalVoid(() -> {
            // Validation, the settings write and the record insert share one transaction. A
            // ValidationFailureException propagates without a shutdown, while any other failure
            // requests one.
            transactionOperations.executeWithoutResult(status -> {
                validate(settings, "register");
                applicationSettingsRepository.write(settings);
                initializationProcessRepository.put(process);
            });
        });
        logger.info("Application registered.");
        return state;
    }

    /**
     * Normalizes the stored state of a server-startup start: STARTING becomes STOPPED, and RUNNING
     * passes through STOPPING to STOPPED. A null state gives ApplicationNotFoundException, and any
     * other state gives IllegalArgumentException.
     */
    private ApplicationState checkStartState(G5ApplicationId appId, ApplicationState state) {
        if (state == null) {
            throw new ApplicationNotFoundException(appId);
        }
        else if (state.getState() == ApplicationStateType.STARTING) {
            state = state.nextState(ApplicationStateType.STOPPED);
        }
        else if (state.getState() == ApplicationStateType.RUNNING) {
            state = state.nextState(ApplicationStateType.STOPPING);
            state = state.nextState(ApplicationStateType.STOPPED);
        }
        else {
            throw new IllegalArgumentException("Cannot start not RUNNING or STARTING application on server startup.");
        }
        return state;
    }

    @Nullable
    protected ApplicationErrorMessage toErrorMessage(ApplicationActionOutcome outcome) {
        // Successful outcomes carry no error message.
        if (outcome.isSuccessful()) {
            return null;
        }

        return ApplicationErrorMessage.fromLocalizedException(outcome.getState().getApplicationId(), outcome.getProblems());
    }

    protected boolean canDoOperation(ApplicationOperation operation, Predicate<Void> check, ApplicationState state) {
        // The check predicate is evaluated only when the operation is allowed in the current
        // state; it receives null because its type is Void.
        return operation.canDoOperation(state.getState()) && check.test(null);
    }

    protected void requireOperation(ApplicationOperation operation, Predicate<Void> check, ApplicationState state) {
        // If the operation is not allowed in this state, the check is never evaluated; either
        // failure raises the same cannotDoOperationInState message.
        if (!operation.canDoOperation(state.getState()) || !check.test(null)) {
            throw new ApplicationOperationException(
                    () -> IMessageList.Messages.cannotDoOperationInState(operation.getLocalizedActionName().get(), state.getApplicationId().serializeToString(), state.getState()));
        }
    }

    protected void requireAllowed(ApplicationOperation operation, ApplicationState state) {
        // Like requireOperation but without the extra check, only the state is tested.
        if (!operation.canDoOperation(state.getState())) {
            throw new ApplicationOperationException(
                    () -> IMessageList.Messages.cannotDoOperationInState(operation.getLocalizedActionName().get(), state.getApplicationId().serializeToString(), state.getState()));
        }
    }

    private <P, R> Function<P, R> wrapUnchecked(Function<P, R> action) {
        // The conversion happens when the returned function is applied inside the submitted
        // operation, not when it is wrapped.
        return (arg) -> ApplicationExceptions.callUnchecked(() -> action.apply(arg));
    }

    /**
     * Carries the result of buildUserLists or buildEmbeddedUserLists. The lists may be null when
     * no embedded factory matched.
     */
    protected static class UserListsPlan {
        protected final List<AppUserList> appUserLists;
        protected final UUID defaultUserListId;
        final List<UUID> userListIds;

        protected UserListsPlan(List<AppUserList> appUserLists, UUID defaultUserListId, List<UUID> userLists) {
            this.appUserLists = appUserLists;
            this.defaultUserListId = defaultUserListId;
            this.userListIds = userLists;
        }
    }

    /**
     * Raised by persistOutcome when the deferred body fails with a checked cause; the
     * ExecutionException is kept as its cause.
     */
    static class AsyncExecutionException extends RuntimeException {
        AsyncExecutionException() {
            super();
        }

        AsyncExecutionException(String message) {
            super(message);
        }

        AsyncExecutionException(String message, Throwable cause) {
            super(message, cause);
        }

        AsyncExecutionException(Throwable cause) {
            super(cause);
        }
    }

    /**
     * Raised by persistOutcome after the thread's interrupt flag has been set again, wrapping the
     * original InterruptedException.
     */
    static class InterruptedWaitException extends RuntimeException {
        InterruptedWaitException() {
            super();
        }

        InterruptedWaitException(String message) {
            super(message);
        }

        InterruptedWaitException(String message, Throwable cause) {
            super(message, cause);
        }

        InterruptedWaitException(Throwable cause) {
            super(cause);
        }
    }

}
