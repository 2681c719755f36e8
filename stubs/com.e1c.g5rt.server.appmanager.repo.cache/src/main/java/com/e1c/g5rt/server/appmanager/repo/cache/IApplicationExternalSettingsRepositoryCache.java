package com.e1c.g5rt.server.appmanager.repo.cache;

import com.e1c.g5rt.app.manager.domain.application.ApplicationStateType;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;

/** Cheap, non-transactional reads of the applications' shared records. */
public interface IApplicationExternalSettingsRepositoryCache {

    /**
     * @param appId the application
     * @return its last known state, or {@code null} when unknown
     */
    ApplicationStateType readCachedState(G5ApplicationId appId);
}
