package com.e1c.g5rt.server.appmanager.app.api.application;

import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;

/** Tracks which applications have been activated since the server started. */
public interface ApplicationActivationStatusApi {
    /** Marks the application as activated; repeated calls are harmless. */
    void onActivated(G5ApplicationId applicationId);

    /** @return whether the application has been activated, or was not waiting for it */
    boolean isActivated(G5ApplicationId applicationId);
}
