package com.e1c.g5rt.blobstorage.api;

/** A content (file) storage of blobs. */
public interface IContentStorage {
    ContentStorageId getId();
}
