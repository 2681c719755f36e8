package com.e1c.g5rt.server.appmanager.repo.cache;

import com.e1c.g5rt.app.manager.domain.application.ApplicationSettings;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;

/** Cheap, non-transactional reads of the instance settings of applications. */
public interface IApplicationInstanceSettingsRepositoryCache {

    /**
     * @param appId the application
     * @return a builder holding its instance settings, or {@code null} when unknown
     */
    ApplicationSettings.ApplicationSettingsBuilder<?> readCached(G5ApplicationId appId);
}
