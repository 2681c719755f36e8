package com.e1c.g5rt.app.manager.domain.application;

import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;

import java.nio.file.Path;
import java.util.Objects;

/**
 * The layout of the applications' files under the server instance data directory. Pure path
 * arithmetic: nothing is created here.
 */
public class ApplicationsInstance {
    private final Path dataDirectory;

    public ApplicationsInstance(Path dataDirectory) {
        this.dataDirectory = Objects.requireNonNull(dataDirectory, "dataDirectory");
    }

    public Path getInstanceDataDir() {
        return dataDirectory;
    }

    /** {@code <data>/application-sources}: stored application sources. */
    public Path getInstanceApplicationSourcesDir() {
        return dataDirectory.resolve("application-sources");
    }

    /** {@code <data>/backups/<application id>}: the application's safepoints. */
    public Path getApplicationBackupsDir(G5ApplicationId applicationId) {
        return dataDirectory.resolve("backups").resolve(applicationId.toString());
    }

    /** {@code <data>/databases}: the local (file and SQLite) databases. */
    Path getDatabasesDir() {
        return dataDirectory.resolve("databases");
    }
}
