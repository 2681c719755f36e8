package com.e1c.g5rt.server.appmanager.app.api.application;

import com.e1c.annotations.Nonnull;
import com.e1c.g5rt.app.manager.domain.application.ApplicationDatabaseSettings;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSettings;
import com.e1c.g5rt.app.manager.domain.application.ApplicationState;
import com.e1c.g5rt.app.manager.domain.application.ApplicationsInstance;
import com.e1c.g5rt.app.manager.domain.application.CompoundVersion;
import com.e1c.g5rt.app.manager.domain.application.read.ApplicationInfo;
import com.e1c.g5rt.app.manager.domain.application.read.Safepoint;
import com.e1c.g5rt.app.manager.domain.application.read.StatefulApplicationSettings;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;

import java.util.List;
import java.util.Optional;

/** Read-only queries over the stored applications. */
public interface ApplicationReadApi {
    @Nonnull
    Optional<StatefulApplicationSettings> findStatefulSettings(@Nonnull G5ApplicationId applicationId);

    /** @return the settings of the ANS and default applications */
    @Nonnull
    List<StatefulApplicationSettings> listAnsAndDefaultSettings();

    @Nonnull
    List<StatefulApplicationSettings> listEmbeddedSettings();

    /** @throws ApplicationNotFoundException when the application is unknown */
    @Nonnull
    ApplicationInfo getApplicationInfo(@Nonnull G5ApplicationId applicationId);

    /** @return the paths of the server instance's applications */
    @Nonnull
    ApplicationsInstance getApplicationsInstance();

    @Nonnull
    List<ApplicationState> listEmbeddedStates();

    @Nonnull
    List<ApplicationState> listDefaultStates();

    /** @return the states of the ANS, embedded and default applications */
    @Nonnull
    List<ApplicationState> getAllApplicationStates();

    /** @throws ApplicationNotFoundException when the application is unknown */
    @Nonnull
    ApplicationDatabaseSettings getDatabaseSettings(@Nonnull G5ApplicationId applicationId);

    Optional<ApplicationDatabaseSettings> findDatabaseSettings(@Nonnull G5ApplicationId applicationId);

    @Nonnull
    Optional<ApplicationSettings> findSettings(@Nonnull G5ApplicationId applicationId);

    /** @throws ApplicationNotFoundException when the application is unknown */
    @Nonnull
    CompoundVersion getCompoundVersion(@Nonnull G5ApplicationId applicationId);

    /** @throws ApplicationNotFoundException when the application is unknown */
    @Nonnull
    Safepoint getSafepoint(@Nonnull G5ApplicationId applicationId);

    Optional<String> findPublicationUri(@Nonnull G5ApplicationId applicationId);

    @Nonnull
    List<ApplicationInfo> listEmbeddedInfos();

    @Nonnull
    List<ApplicationInfo> listAnsAndDefaultInfos();

    @Nonnull
    List<StatefulApplicationSettings> listAllStatefulSettings();
}
