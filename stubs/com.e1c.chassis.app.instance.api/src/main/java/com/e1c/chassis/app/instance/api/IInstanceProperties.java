package com.e1c.chassis.app.instance.api;

/** Properties of the running server instance. */
public interface IInstanceProperties {
    /** @return whether the server keeps its console output to a minimum */
    boolean isQuiet();
}
