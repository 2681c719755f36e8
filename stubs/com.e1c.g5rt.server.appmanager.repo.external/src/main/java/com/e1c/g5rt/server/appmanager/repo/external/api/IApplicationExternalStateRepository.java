package com.e1c.g5rt.server.appmanager.repo.external.api;

import com.e1c.g5rt.app.manager.domain.application.ApplicationErrorMessage;
import com.e1c.g5rt.app.manager.domain.application.ApplicationState;
import com.e1c.g5rt.app.manager.domain.application.Version;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;

import java.util.Optional;

/** The applications' states in the shared repository. */
public interface IApplicationExternalStateRepository {

    /**
     * @param applicationId the application
     * @return its stored state, or empty when none is stored
     */
    Optional<ApplicationState> readState(G5ApplicationId applicationId);

    /**
     * @param state the state to store
     * @param errorMessage the failure that led to it, or {@code null}
     * @param externalVersion the new version of the application's shared record
     */
    void write(ApplicationState state, ApplicationErrorMessage errorMessage, Version externalVersion);

    /**
     * Stores a state without a failure.
     *
     * @param state the state to store
     * @param externalVersion the new version of the application's shared record
     */
    void write(ApplicationState state, Version externalVersion);

    /** Reconciles an application's state once its shared repository is reachable again. */
    interface IWeakAvailabilityReconciliationCallback {

        /** @param applicationId the application whose repository became reachable */
        void onRepositoryAvailable(G5ApplicationId applicationId);
    }
}
