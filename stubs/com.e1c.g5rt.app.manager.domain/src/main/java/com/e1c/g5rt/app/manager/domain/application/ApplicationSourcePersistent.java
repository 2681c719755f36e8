package com.e1c.g5rt.app.manager.domain.application;

import java.nio.file.Path;
import java.util.Objects;

/**
 * An application source stored on disk.
 */
public record ApplicationSourcePersistent(ApplicationSourcePersistentType type, Path path) {

    public ApplicationSourcePersistent {
        Objects.requireNonNull(path, "path");
    }

    /** The source folder or file. */
    public Path getPath() {
        return path;
    }
}
