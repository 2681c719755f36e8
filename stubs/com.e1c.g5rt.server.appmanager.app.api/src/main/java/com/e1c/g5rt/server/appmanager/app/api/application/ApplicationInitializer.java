package com.e1c.g5rt.server.appmanager.app.api.application;

import com.e1c.g5rt.app.manager.domain.application.ApplicationInitializationProcess;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSourcePersistent;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;

/** Initializes an application's database from its project source. */
public interface ApplicationInitializer {
    void initialize(G5ApplicationId applicationId, ApplicationSourcePersistent sourcePersistent);

    void initializeProcess(ApplicationInitializationProcess initializationProcess);

    void publish(ApplicationInitializationProcess initializationProcess);
}
