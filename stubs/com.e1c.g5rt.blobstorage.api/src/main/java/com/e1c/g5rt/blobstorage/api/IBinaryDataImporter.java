package com.e1c.g5rt.blobstorage.api;

import com.e1c.g5rt.bytes.ByteString;

import java.io.Closeable;

/** The receiving side of a binary import into an application's blob store. */
public interface IBinaryDataImporter extends Closeable {
    /**
     * Stores one object read from an export.
     *
     * @param object the object's description
     * @param content its content, or null when the export holds its description only
     * @return null when the object is stored (or already present with the same description), otherwise why not
     */
    ObjectImportError importObject(IExportObject object, ByteString content);
}
