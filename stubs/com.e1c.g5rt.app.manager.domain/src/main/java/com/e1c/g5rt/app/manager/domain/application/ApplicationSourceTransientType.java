package com.e1c.g5rt.app.manager.domain.application;

/**
 * Where a not yet persisted application source comes from.
 */
public enum ApplicationSourceTransientType {
    /** A resource tree, inside a JAR or an archive, or a directory. */
    IN_JAR,
    /** An archive uploaded to the temporary storage. */
    TEMPSTORAGE
}
