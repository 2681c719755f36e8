package com.e1c.g5rt.server.appmanager.app.api.application;

import com.e1c.g5rt.app.manager.domain.application.ApplicationSourcePersistent;

/**
 * Turns a not yet persisted application source into one on disk.
 *
 * @param <T> the kind of source it resolves
 */
public interface ApplicationSourceResolver<T> {
    ApplicationSourcePersistent resolve(T source);
}
