package com.e1c.g5rt.app.manager.domain.application;

import com.e1c.g5rt.app.manager.domain.storage.FileObjectStorageSettings;

import java.util.UUID;

/**
 * One object storage of an application.
 */
public record ApplicationStorage(UUID id, String name, String description, String type,
        FileObjectStorageSettings settings) {

    /** A file storage without name or description. */
    public ApplicationStorage(UUID id, FileObjectStorageSettings settings) {
        this(id, null, null, "file", settings);
    }
}
