package com.e1c.g5rt.app.manager.domain.application;

import java.util.UUID;

/**
 * Allocates locations for persisted application sources under the instance sources directory.
 */
public class ApplicationSourceFactory {
    private final ApplicationsInstance instance;

    public ApplicationSourceFactory(ApplicationsInstance instance) {
        this.instance = instance;
    }

    /** A source at a new, unique path; the path is not created. */
    public ApplicationSourcePersistent createAppSource(ApplicationSourcePersistentType type) {
        return new ApplicationSourcePersistent(type,
                instance.getInstanceApplicationSourcesDir().resolve(UUID.randomUUID().toString()));
    }
}
