package com.e1c.g5rt.server.appmanager.app.api.application;

import com.e1c.annotations.Nullable;
import com.e1c.g5rt.app.manager.domain.application.CompoundVersion;
import com.e1c.g5rt.app.manager.domain.application.read.ApplicationInfo;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.server.operations.Operation;

/** Asynchronous operations on applications: each call returns the operation at once. */
public interface ApplicationOperations {
    /** Rolls back an interrupted initialization or update, with the given failure as the reason. */
    Operation<ApplicationInfo> retryInitialization(G5ApplicationId applicationId, ApplicationInternalException cause);

    /** Runs an interrupted initialization again; a null flag means the default. */
    Operation<ApplicationInfo> retryInitialization(G5ApplicationId applicationId, @Nullable Boolean retainOldData);

    Operation<Boolean> canCompleteUpdate(G5ApplicationId applicationId);

    Operation<ApplicationInfo> completeUpdate(G5ApplicationId applicationId, CompoundVersion version);

    Operation<ApplicationInfo> startApplicationWithoutVersion(G5ApplicationId applicationId);

    Operation<ApplicationInfo> createApplication(ApplicationCreateRequest request);
}
