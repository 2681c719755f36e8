/*
 * Shared groundwork for application services. It looks up an application's stored settings and
 * state, and it provides guards that throw domain exceptions when an application is missing, is in
 * the wrong state or has a different external version. It also submits work to the
 * OperationManager, tagged with the application. Subclasses in this package fetch the state, run
 * the guards and then do their work in the inherited transactionOperations, either directly or
 * inside a submitted operation.
 */
package com.e1c.g5rt.server.appmanager.app.internal.application;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.g5rt.app.manager.domain.application.ApplicationOperation;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSettings;
import com.e1c.g5rt.app.manager.domain.application.ApplicationState;
import com.e1c.g5rt.app.manager.domain.application.CompoundVersion;
import com.e1c.g5rt.app.manager.domain.application.read.StatefulApplicationSettings;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.server.appmanager.app.api.ApplicationSettingsProvider;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationNotFoundException;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationOperationException;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationExternalVersionException;
import static com.e1c.g5rt.server.appmanager.app.internal.IMessageList.Messages;
import com.e1c.g5rt.server.appmanager.app.internal.TransactionalOperationsBase;
import com.e1c.g5rt.server.operations.Operation;
import com.e1c.g5rt.server.operations.OperationContext;
import com.e1c.g5rt.server.operations.OperationManager;
import com.e1c.g5rt.server.operations.OperationRequest;

import java.util.function.Function;

abstract class ApplicationServiceBase  extends TransactionalOperationsBase {

    protected final ApplicationSettingsProvider applicationSettingsProvider;
    private final OperationManager operationManager;

    ApplicationServiceBase(
        ApplicationSettingsProvider applicationSettingsProvider,
        OperationManager operationManager
    ) {
        this.applicationSettingsProvider = applicationSettingsProvider;
        this.operationManager = operationManager;
    }

    @Nonnull
    protected ApplicationState getApplicationState(G5ApplicationId applicationId) {
        // Never returns null. An absent settings record raises ApplicationNotFoundException. So
        // does a record whose state is null, because map turns that into an empty Optional.
        return applicationSettingsProvider.findStatefulSettings(applicationId)
            .map(StatefulApplicationSettings::getState)
            .map(applicationState -> new ApplicationState(applicationId, applicationState))
            .orElseThrow(() -> new ApplicationNotFoundException(applicationId));
    }

    @Nonnull
    protected ApplicationSettings getApplicationSettings(G5ApplicationId applicationId) {
        // Uses the same lookup as getApplicationState but returns the settings part. A null
        // settings value is also reported as not found.
        return applicationSettingsProvider.findStatefulSettings(applicationId)
            .map(StatefulApplicationSettings::getSettings)
            .orElseThrow(() -> new ApplicationNotFoundException(applicationId));
    }

    protected void checkOperationAllowed(ApplicationOperation operation, ApplicationState applicationState) {
        // The exception receives a message supplier rather than a string. The supplier holds the
        // localized action name, the serialized application id and the current state.
        if (!operation.canDoOperation(applicationState.getState())) {
            throw new ApplicationOperationException(() -> {
                return Messages.cannotDoOperationInState(
                        operation.getLocalizedActionName().get(),
                        applicationState.getApplicationId().serializeToString(),
                        applicationState.getState());
            });
        }
    }

    /**
     * Three checks run in order, each with its own message. The stored version must know its
     * external version, the requested version must carry one, and the two must be equal. For a
     * stored external version 2 and a requested 3, the first two checks pass and the third throws
     * with both values.
     */
    protected void checkExternalVersion(ApplicationSettings settings, CompoundVersion compoundVersion) {
        if (!settings.compoundVersion().isExternalVersionKnown()) {
            throw new ApplicationExternalVersionException(() ->
                    Messages.cantAccessExternalVersion(settings.applicationId().serializeToString()));
        }

        if (!compoundVersion.isExternalVersionKnown()) {
            throw new ApplicationExternalVersionException(() ->
                    Messages.externalVersionNotSpecified(settings.applicationId().serializeToString()));
        }

        if (!settings.compoundVersion().externalVersion().equals(compoundVersion.externalVersion())) {
            throw new ApplicationExternalVersionException(() ->
                    Messages.incorrectApplicationExternalVersion(
                            settings.applicationId().serializeToString(),
                            settings.compoundVersion().externalVersion(),
                            compoundVersion.externalVersion())
            );
        }
    }

    @Nonnull
    protected <R> Operation<R> executeOperation(
            G5ApplicationId applicationId,
            Function<OperationContext, R> operationLogic,
            String description) {
        // Returns the submitted operation handle without waiting. The target id uses
        // serializeToString while the appId parameter uses toString, so the two may differ in
        // form. Callers that need the value wait on the handle's result.
        return operationManager.submit(
                OperationRequest.builder(operationLogic)
                        .targetId(applicationId.serializeToString())
                        .targetType("applications")
                        .parameter("appId", applicationId.toString())
                        .description(description)
                        .build());
    }

    protected void checkStateExists(G5ApplicationId applicationId, @Nullable ApplicationState applicationState) {
        // Throws the same not-found error as the lookups when given a null state.
        if (applicationState == null) {
            throw new ApplicationNotFoundException(applicationId);
        }
    }
}
