package com.e1c.g5rt.server.appmanager.app.embedded.spi;

import com.e1c.g5rt.app.manager.domain.database.DatabaseType;

/** An application bundled with the server, created and started by the application manager. */
public interface EmbeddedApplication {

    /** @return the publication URI, unique among embedded applications */
    String getPublicationUri();

    /** @return builds what the application gets on creation */
    EmbeddedApplicationFactory getFactory();

    /** @return whether the application is active */
    boolean isActive();

    /** @return whether the application is to be created, started and notified */
    boolean isEnabled();

    /** @return whether a failed creation or start fails the server's start */
    boolean isRequired();

    /** @return told about the application's lifecycle, or {@code null} */
    EmbeddedApplicationListener getLifecycleCallback();

    /** @return the application's name */
    String getName();

    /** @return the application's project */
    String getProject();

    /** @return the version of the bundled project */
    String getProjectVersion();

    /** @return the database type: FILE or SQLITE */
    DatabaseType getDatabaseType();

    /** @return where the bundled source is loaded from */
    String getSourcePath();
}
