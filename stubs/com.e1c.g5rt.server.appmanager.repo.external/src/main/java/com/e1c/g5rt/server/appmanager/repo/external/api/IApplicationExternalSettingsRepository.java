package com.e1c.g5rt.server.appmanager.repo.external.api;

import com.e1c.g5rt.app.manager.domain.application.ApplicationSettings;
import com.e1c.g5rt.app.manager.domain.application.read.StatefulApplicationSettings;

/** The external part of the applications' settings, kept in the shared repository with their states. */
public interface IApplicationExternalSettingsRepository {

    /** @param settings the settings whose external part to store under their application id */
    void write(ApplicationSettings settings);

    /**
     * Fills the external part, the state and the error of the application held by the builder's settings builder;
     * leaves the state {@code null} when nothing is stored.
     *
     * @param builder the settings to complete
     */
    void read(StatefulApplicationSettings.StatefulApplicationSettingsBuilder builder);
}
