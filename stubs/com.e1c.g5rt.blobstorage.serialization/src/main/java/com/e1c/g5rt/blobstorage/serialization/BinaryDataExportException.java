package com.e1c.g5rt.blobstorage.serialization;

/** A binary data export failed. */
public class BinaryDataExportException extends RuntimeException {
    public BinaryDataExportException(Throwable cause) {
        super(cause);
    }
}
