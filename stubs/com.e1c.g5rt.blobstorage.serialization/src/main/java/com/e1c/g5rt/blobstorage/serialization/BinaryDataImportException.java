package com.e1c.g5rt.blobstorage.serialization;

/** A binary data import failed: the stream is unreadable or not in the expected format. */
public class BinaryDataImportException extends RuntimeException {
    public BinaryDataImportException(String message) {
        super(message);
    }

    public BinaryDataImportException(Throwable cause) {
        super(cause);
    }
}
