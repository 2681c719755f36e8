package com.e1c.g5rt.server.appmanager.app.api.application;

import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;

/** Receives application lifecycle events. */
public interface ApplicationLifecycleListener {
    void onStopped(G5ApplicationId applicationId);
}
