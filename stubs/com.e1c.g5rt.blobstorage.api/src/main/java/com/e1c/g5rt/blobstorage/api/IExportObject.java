package com.e1c.g5rt.blobstorage.api;

import org.threeten.bp.Instant;

/** The description of one blob: its id, upload time and the storage holding its content. */
public interface IExportObject {
    BlobId id();

    Instant uploadTime();

    ContentStorageId storageId();
}
