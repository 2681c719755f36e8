package com.e1c.chassis.app.instance.api;

import java.nio.file.Path;

/** The running server instance. */
public interface IInstance {
    /** @return the directory holding the instance's persistent data */
    Path getDataDirectory();

    /** @return the directory for the instance's scratch files */
    Path getWorkDirectory();
}
