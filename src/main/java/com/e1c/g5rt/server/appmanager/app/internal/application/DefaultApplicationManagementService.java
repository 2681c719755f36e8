package com.e1c.g5rt.server.appmanager.app.internal.application;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.g5rt.app.manager.domain.application.ApplicationInitializationActionType;
import com.e1c.g5rt.app.manager.domain.application.ApplicationInitializationProcess;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSettings;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSourcePersistent;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSourceTransient;
import com.e1c.g5rt.app.manager.domain.application.ApplicationState;
import com.e1c.g5rt.app.manager.domain.application.ApplicationStateType;
import com.e1c.g5rt.app.manager.domain.application.CompoundVersion;
import com.e1c.g5rt.app.manager.domain.application.read.ApplicationInfo;
import com.e1c.g5rt.app.manager.domain.userlist.AppUserList;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationCreateRequest;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationInternalException;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationNotFoundException;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationOperations;
import com.e1c.g5rt.server.appmanager.app.embedded.spi.EmbeddedApplication;
import com.e1c.g5rt.server.operations.Operation;
import com.e1c.g5rt.server.operations.OperationContext;

import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

/**
 * Implements the operations on applications that the server's start-up and the embedded
 * applications' start-up run: creating, initializing, starting and completing or rolling back
 * updates. Each runs as an operation of the application.
 */
@Service("AppManager.DefaultApplicationManagementService")
public class DefaultApplicationManagementService extends AbstractApplicationService implements ApplicationOperations {

    /**
     * Creates an embedded application from its bundled source: registers it, initializes it and
     * leaves it STOPPED, or in the error state the lifecycle gives.
     */
    @Nonnull
    @Override
    public Operation<ApplicationInfo> createApplication(ApplicationCreateRequest request) {
        G5ApplicationId id = request.getApplicationId();
        return runOperation(id, context -> {
            validate(request, "create");
            EmbeddedApplication embedded = embeddedApplications.stream()
                    .filter(a -> a.getPublicationUri().equals(request.getPublicationUri()))
                    .findAny()
                    .orElseThrow(() -> new ApplicationNotFoundException(id));
            ApplicationSettings settings = settingsBuilderDiscoverer.resolveSettings(request, id, systemAuthManager);
            return create(settings, buildEmbeddedUserLists(settings, List.of(), null), loadSource(embedded, id),
                    context);
        }, "The application is being created " + describeId(id));
    }

    /**
     * Registers an application with its settings, user lists and source, and initializes it.
     */
    ApplicationInfo create(ApplicationSettings settings, UserListsPlan userLists, ApplicationSourcePersistent source,
            OperationContext context) {
        G5ApplicationId id = settings.applicationId();
        ApplicationInitializationProcess process = ApplicationInitializationProcess.builder()
                .setApplicationId(id)
                .setInitializationActionType(ApplicationInitializationActionType.CREATE)
                .setApplicationStateType(ApplicationStateType.REGISTERED)
                .setCreateContext(ApplicationInitializationProcess.CreateContext.builder()
                        .setApplicationId(id)
                        .setApplicationSourcePersistent(source)
                        .setSettings(settings)
                        .setAppUserLists(userLists.appUserLists)
                        .setPermissions(settings.permissions())
                        .build())
                .build();
        ApplicationState state = registerApplication(settings, process, context);
        state = initializeSources(state, settings, process, userLists.userListIds);
        List<UUID> userListIds = userLists.appUserLists.stream().map(AppUserList::userListId).collect(Collectors.toList());
        return createApplicationInfo(state, settings, userListIds, userLists.defaultUserListId);
    }

    /**
     * Runs the initialization of a registered application again from its stored initialization
     * process. The flag is not used: a new application has no old data to keep.
     */
    @Nonnull
    @Override
    public Operation<ApplicationInfo> retryInitialization(G5ApplicationId id, @Nullable Boolean retainOldData) {
        return runOperation(id, context -> {
            ApplicationInitializationProcess process = transactionOperations
                    .execute(status -> initializationProcessRepository.find(id))
                    .filter(ApplicationInitializationProcess::isNew)
                    .orElseThrow(() -> new ApplicationNotFoundException(id));
            ApplicationSettings settings = getSettings(id);
            List<UUID> userListIds = process.getCreateContext().getAppUserLists().stream()
                    .map(AppUserList::userListId)
                    .collect(Collectors.toList());
            ApplicationState state = initializeSources(lifecycle.registerState(id), settings, process, userListIds);
            return info(state, settings);
        }, "The application initialization is being retried " + describeId(id));
    }

    /**
     * Rolls back an update that a previous run left unfinished, with the failure as the reason. The
     * old data is kept when the pending update could be cancelled. The resulting state is returned,
     * not stored: the caller stores it.
     */
    @Nonnull
    @Override
    public Operation<ApplicationInfo> retryInitialization(G5ApplicationId id, ApplicationInternalException cause) {
        return runOperation(id, context -> {
            ApplicationSettings settings = getSettings(id);
            ApplicationActionOutcome outcome = lifecycle.rollbackUpdate(getApplicationState(id),
                    hasPendingUpdate(settings), cause);
            return info(outcome.getState(), settings);
        }, "The application update is being rolled back " + describeId(id));
    }

    /**
     * Whether a prepared update exists that {@link #completeUpdate} can apply.
     */
    @Nonnull
    @Override
    public Operation<Boolean> canCompleteUpdate(G5ApplicationId id) {
        return runOperation(id, context -> projectUpdater.hasDynamicChanges(getSettings(id)),
                "The application update is being checked " + describeId(id));
    }

    /**
     * Completes a prepared update: from POST_UPDATING it is finished, from UPDATE_ERROR it is
     * applied again. The settings must have the given version.
     */
    @Nonnull
    @Override
    public Operation<ApplicationInfo> completeUpdate(G5ApplicationId id, CompoundVersion version) {
        return runOperation(id, context -> {
            ApplicationSettings settings = getSettings(id);
            checkVersion(settings, version);
            requirePreparedUpdate(settings);
            ApplicationState state = getApplicationState(id);
            ApplicationActionOutcome outcome = state.getState() == ApplicationStateType.POST_UPDATING
                    ? lifecycle.finishUpdate(state, () -> projectUpdater.finishUpdate(id))
                    : runUpdate(state, settings, null, false, context);
            return info(persistOutcome(outcome, settings), settings);
        }, "The application update is being completed " + describeId(id));
    }

    /**
     * Starts an application that a previous run left RUNNING or STARTING, or that is STOPPED,
     * without checking its version, and brings it to RUNNING.
     */
    @Nonnull
    @Override
    public Operation<ApplicationInfo> startApplicationWithoutVersion(G5ApplicationId id) {
        return runOperation(id, context -> {
            ApplicationSettings settings = getSettings(id);
            ApplicationState state = getApplicationState(id);
            if (state.getState() != ApplicationStateType.STOPPED) {
                state = resolveState(id);
            }
            return info(prepareForStartup(settings, state), settings);
        }, "The application is being started " + describeId(id));
    }

    private ApplicationInfo info(ApplicationState state, ApplicationSettings settings) {
        var userLists = getUserListInfo(settings.applicationId());
        return userLists == null
                ? createApplicationInfo(state, settings, List.of(), null)
                : createApplicationInfo(state, settings, userLists.userLists, userLists.defaultUserList);
    }

    /**
     * The bundled source of the embedded application, persisted for the application.
     */
    private ApplicationSourcePersistent loadSource(EmbeddedApplication embedded, G5ApplicationId id) {
        try {
            return sourceResolver.resolve(ApplicationSourceTransient.build(id, loadResource(embedded.getSourcePath())));
        }
        catch (IOException e) {
            throw new ApplicationInternalException(e::getLocalizedMessage, e);
        }
    }
}
