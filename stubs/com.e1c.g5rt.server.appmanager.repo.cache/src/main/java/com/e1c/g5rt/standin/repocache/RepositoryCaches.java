package com.e1c.g5rt.standin.repocache;

import com.e1c.g5rt.app.manager.domain.application.ApplicationSettings.ApplicationSettingsBuilder;
import com.e1c.g5rt.app.manager.domain.application.ApplicationState;
import com.e1c.g5rt.app.manager.domain.application.ApplicationStateType;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.server.appmanager.repo.cache.IApplicationExternalSettingsRepositoryCache;
import com.e1c.g5rt.server.appmanager.repo.cache.IApplicationInstanceSettingsRepositoryCache;
import com.e1c.g5rt.server.appmanager.repo.external.api.IApplicationExternalStateRepository;
import com.e1c.g5rt.server.appmanager.repo.instance.application.IApplicationInstanceSettingsRepository;

import org.springframework.stereotype.Component;

/**
 * Stand-in: the server's caches of the application repositories. The stand-in repositories keep their records in
 * memory already, so the caches read through to them.
 */
@Component("StandIn.RepositoryCaches")
public class RepositoryCaches implements IApplicationInstanceSettingsRepositoryCache,
        IApplicationExternalSettingsRepositoryCache {

    private final IApplicationInstanceSettingsRepository instanceSettings;
    private final IApplicationExternalStateRepository externalStates;

    /**
     * @param instanceSettings the instance settings
     * @param externalStates the shared states
     */
    public RepositoryCaches(IApplicationInstanceSettingsRepository instanceSettings,
            IApplicationExternalStateRepository externalStates) {
        this.instanceSettings = instanceSettings;
        this.externalStates = externalStates;
    }

    @Override
    public ApplicationSettingsBuilder<?> readCached(G5ApplicationId appId) {
        return instanceSettings.read(appId).orElse(null);
    }

    @Override
    public ApplicationStateType readCachedState(G5ApplicationId appId) {
        return externalStates.readState(appId).map(ApplicationState::getStateThatMayBeUnavailable).orElse(null);
    }
}
