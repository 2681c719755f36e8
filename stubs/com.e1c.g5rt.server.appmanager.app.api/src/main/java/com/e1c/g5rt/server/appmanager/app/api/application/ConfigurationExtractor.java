package com.e1c.g5rt.server.appmanager.app.api.application;

import com.e1c.annotations.Nonnull;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSourcePersistent;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSourceTransient;

/**
 * Extracts the project of one kind of transient application source to disk.
 *
 * @param <T> the kind of source it extracts
 */
public interface ConfigurationExtractor<T extends ApplicationSourceTransient> {
    @Nonnull
    ApplicationSourcePersistent extract(T sourceTransient);
}
