package com.e1c.g5rt.server.appmanager.app.api.application;

import com.e1c.g5rt.app.manager.domain.storage.FileObjectStorageSettings;

import java.util.UUID;

/** An object storage that a request asks the new application to have. */
public interface ApplicationStorageDescriptor {
    UUID getId();

    String getName();

    String getDescription();

    /** @return the kind of storage, such as "file" */
    String getType();

    FileObjectStorageSettings getSettings();
}
