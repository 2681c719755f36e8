package com.e1c.g5rt.blobstorage.api;

/** Why one object of a binary import was not stored. */
public enum ObjectImportError {
    /** The export holds the object's description only and the target has no content for it. */
    CONTENT_NOT_FOUND,
    /** The content does not match the signature written with it. */
    CONTENT_SIGNATURE_MISMATCH,
    /** The target already holds the object with a different description. */
    METADATA_MISMATCH
}
