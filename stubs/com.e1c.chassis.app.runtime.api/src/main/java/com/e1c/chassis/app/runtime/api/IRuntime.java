package com.e1c.chassis.app.runtime.api;

/** The server runtime. */
public interface IRuntime {
    /**
     * Starts the server's shutdown and returns without waiting for it.
     *
     * @param request why and how to shut down
     */
    void requestShutdown(ShutdownRequest request);
}
