package com.e1c.g5rt.server.appmanager.repo.instance.application;

import com.e1c.g5rt.app.manager.domain.application.ApplicationInitializationProcess;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;

import java.util.Optional;

/** The initialization processes of applications, from registration until initialization ends. */
public interface IApplicationInitializationProcessRepository {

    /**
     * @param applicationId the application
     * @return its process, if one is stored
     */
    Optional<ApplicationInitializationProcess> find(G5ApplicationId applicationId);

    /** @param process the process to store under its application id */
    void put(ApplicationInitializationProcess process);

    /** @param applicationId the application whose process to remove, if any */
    void delete(G5ApplicationId applicationId);
}
