package com.e1c.g5rt.app.manager.domain.storage;

import java.util.UUID;

/**
 * The settings of an object storage kept in files.
 */
public record FileObjectStorageSettings(UUID storageId) {
}
