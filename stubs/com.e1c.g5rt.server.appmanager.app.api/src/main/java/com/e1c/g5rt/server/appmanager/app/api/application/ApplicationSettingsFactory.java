package com.e1c.g5rt.server.appmanager.app.api.application;

import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;

/** Told when an application's start-up processing is over, successful or not. */
public interface ApplicationSettingsFactory {
    void onActivated(G5ApplicationId applicationId);
}
