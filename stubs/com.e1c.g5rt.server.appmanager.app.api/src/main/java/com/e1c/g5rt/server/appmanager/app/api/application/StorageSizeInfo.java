package com.e1c.g5rt.server.appmanager.app.api.application;

import java.util.UUID;

/**
 * How much space one binary-data storage of an application takes.
 *
 * @param storageId the storage
 * @param size the size of its data
 * @param temporarySize the size of its temporary data
 * @param expiredSize the size of its expired data
 */
public record StorageSizeInfo(UUID storageId, long size, long temporarySize, long expiredSize) {
}
