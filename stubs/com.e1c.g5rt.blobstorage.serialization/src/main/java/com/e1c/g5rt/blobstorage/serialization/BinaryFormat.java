package com.e1c.g5rt.blobstorage.serialization;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Stand-in: the layout of the server's binary data stream. After the magic number and the version, each object is
 * a record tag, the blob id (length and bytes), the storage UUID (two longs), the upload time (epoch seconds and
 * nanos) and a content flag; with content, its length, bytes and SHA-256. An end tag closes the stream.
 */
final class BinaryFormat {
    static final int MAGIC = 0x47354244;
    static final int VERSION = 1;
    static final int RECORD = 1;
    static final int END = 0;
    static final int SIGNATURE_LENGTH = 32;

    private BinaryFormat() {
    }

    static byte[] signature(byte[] content) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(content);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
