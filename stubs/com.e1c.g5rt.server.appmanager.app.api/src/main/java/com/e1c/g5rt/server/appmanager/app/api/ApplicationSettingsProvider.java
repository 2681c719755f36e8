package com.e1c.g5rt.server.appmanager.app.api;

import com.e1c.annotations.Nonnull;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSettings;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSettings.ApplicationType;
import com.e1c.g5rt.app.manager.domain.application.read.StatefulApplicationSettings;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;

import java.util.List;
import java.util.Optional;

/** The merged view of an application's stored settings; empty when the application is unknown. */
public interface ApplicationSettingsProvider {
    @Nonnull
    Optional<ApplicationSettings> findSettings(@Nonnull G5ApplicationId applicationId);

    @Nonnull
    Optional<StatefulApplicationSettings> findStatefulSettings(@Nonnull G5ApplicationId applicationId);

    /** @return the settings of the applications of the given types */
    @Nonnull
    List<ApplicationSettings> listSettings(@Nonnull ApplicationType... applicationTypes);

    @Nonnull
    List<StatefulApplicationSettings> listStatefulSettings(@Nonnull ApplicationType... applicationTypes);
}
