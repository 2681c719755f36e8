package com.e1c.g5rt.blobstorage.api;

/** A blob as the storage check sees it. */
public interface IBlob {
    BlobId id();

    long contentLength();
}
