package com.e1c.g5rt.appengine.application.server.rapi;

import com.e1c.g5rt.blobstorage.api.ContentStorageId;
import com.e1c.g5rt.blobstorage.api.IObjectStoreInspector;

import java.util.Collection;

/** The binary object store of one application. */
public interface BinaryStore {
    void runGc(boolean gcEnabled);

    void reorganizeStorage();

    boolean isStorageInUse(ContentStorageId id);

    Collection<StorageSize> getStorageSizes();

    /** Reports each problem found to the handler; true when none was found. */
    boolean checkStorage(boolean asyncCheck, IObjectStoreInspector.IErrorHandler handler);

    /** The space one content storage takes, in bytes. */
    interface StorageSize {
        ContentStorageId getStorageId();

        long getSize();

        long getTemporarySize();

        long getExpiredSize();
    }
}
