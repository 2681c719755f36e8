package com.e1c.g5rt.app.manager.domain.application;

/**
 * The on-disk form of a persisted application source.
 */
public enum ApplicationSourcePersistentType {
    EXPANDED_ARCHIVE_DIRECTORY
}
