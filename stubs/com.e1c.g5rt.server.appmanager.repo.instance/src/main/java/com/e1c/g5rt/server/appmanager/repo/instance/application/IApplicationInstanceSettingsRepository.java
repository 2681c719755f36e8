package com.e1c.g5rt.server.appmanager.repo.instance.application;

import com.e1c.g5rt.app.manager.domain.application.ApplicationSettings;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;

import java.util.List;
import java.util.Optional;

/** The settings the server instance keeps for each application. */
public interface IApplicationInstanceSettingsRepository {

    /**
     * @param applicationId the application
     * @return a fresh builder holding its settings, if stored
     */
    Optional<ApplicationSettings.ApplicationSettingsBuilder<?>> read(G5ApplicationId applicationId);

    /**
     * @param types the application types to list; none means all
     * @return fresh builders of the stored applications of those types
     */
    List<ApplicationSettings.ApplicationSettingsBuilder<?>> list(ApplicationSettings.ApplicationType... types);

    /** @param settings the settings to store under their application id */
    void write(ApplicationSettings settings);

    /**
     * @param publicationUri a publication URI
     * @return whether a stored application has it
     */
    boolean existsWithPublicationUri(String publicationUri);
}
