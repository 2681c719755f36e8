package com.e1c.g5rt.appengine.application.server.rapi.reflection;

import com.e1c.g5rt.blobstorage.api.BlobId;
import com.e1c.g5rt.blobstorage.api.IBinaryDataExporter;
import com.e1c.g5rt.blobstorage.api.IBinaryDataImporter;

/** Access to an application's binary objects for export and import. */
public interface BinaryDataSession extends AutoCloseable {
    IBinaryDataExporter createExporter();

    IBinaryDataImporter openImporter();

    /** True for the application's own objects. */
    boolean isApplicationBlob(BlobId id);

    @Override
    void close();
}
