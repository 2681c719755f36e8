/*
 * Tracks which applications are still waiting for activation: at start-up it loads the ids of
 * applications of three types from the settings repository into a pending set, and each activation
 * removes its id. An application counts as activated once loading has finished and its id is no
 * longer pending, so before loading every query answers false.
 */
package com.e1c.g5rt.server.appmanager.app.internal.application;

import com.e1c.chassis.app.lifecycle.api.Activate;
import com.e1c.chassis.app.lifecycle.api.LifecycleGroup;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSettings;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationActivationStatusApi;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationSettingsFactory;
import com.e1c.g5rt.server.appmanager.repo.instance.application.IApplicationInstanceSettingsRepository;
import com.e1c.g5rt.server.instance.lifecycle.LifecycleLogs;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Keeps track which applications are activated. Initializes with tracking of
 * all the applications.
 */
@Component("AppManager.ApplicationActivationStatus")
class ApplicationActivationStatus implements ApplicationActivationStatusApi, ApplicationSettingsFactory {

    /**
     * Ids still waiting for activation; only the keys matter, as every stored value is TRUE.
     */
    private final Map<G5ApplicationId, Boolean> pendingActivation = new ConcurrentHashMap<>();
    private final IApplicationInstanceSettingsRepository repository;

    /**
     * Set only after the pending map is filled, so a reader that sees true also sees the loaded
     * ids.
     */
    private volatile boolean initialized;

    @Autowired
    ApplicationActivationStatus(IApplicationInstanceSettingsRepository repository) {
        this.repository = repository;
    }


    /**
     * Runs in the start-up lifecycle group and loads the DEFAULT, EMBEDDED and ANS applications as
     * pending.
     */
    @Activate
    @LifecycleGroup("InfrastructureComponents-Init")
    void loadApplicationsToActivate() {
        LifecycleLogs.logger.debug("Getting applications to be activated.");
        var apps = repository.list(
                ApplicationSettings.ApplicationType.DEFAULT,
                ApplicationSettings.ApplicationType.EMBEDDED, ApplicationSettings.ApplicationType.ANS);

        apps.stream().map(ApplicationSettings.ApplicationSettingsBuilder::getApplicationId)
                .forEach(g5ApplicationId -> pendingActivation.put(g5ApplicationId, Boolean.TRUE));
        initialized = true;
        LifecycleLogs.logger.debug("There are {} applications to be activated.", apps.size());
    }

    /**
     * Ids that were never loaded as pending, such as applications of other types, are reported
     * activated once loading is done.
     */
    public boolean isActivated(G5ApplicationId id) {
        if (!initialized) {
            return false;
        }
        return !pendingActivation.containsKey(id);
    }

    @Override
    public void onActivated(G5ApplicationId id) {
        // Removing an id that is not pending changes nothing, so repeated calls are harmless.
        pendingActivation.remove(id);
    }
}
