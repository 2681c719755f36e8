package com.e1c.g5rt.server.appmanager.app.api.application;

import com.e1c.g5rt.app.manager.domain.application.ApplicationDataState;
import com.e1c.g5rt.app.manager.domain.application.ApplicationProjectState;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;

/** Receives changes of an application's data and project states. */
public interface ApplicationStateListener {
    void onDataStateChanged(G5ApplicationId applicationId, ApplicationDataState dataState);

    void onProjectStateChanged(G5ApplicationId applicationId, ApplicationProjectState projectState);
}
