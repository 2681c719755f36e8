package com.e1c.g5rt.server.appmanager.app.api.application;

import com.e1c.annotations.Nonnull;
import com.e1c.g5rt.app.manager.domain.application.read.ApplicationExecutionInfo;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;

/** Reads how an application is running: its state, requests, jobs and services. */
public interface ApplicationExecutionInfoReadApi {
    @Nonnull
    ApplicationExecutionInfo getExecutionInfo(G5ApplicationId applicationId);
}
