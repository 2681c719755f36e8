package com.e1c.g5rt.server.appmanager.app.internal.application;

/**
 * Runs a command asynchronously. InternalOperationScheduler backs it with a fixed pool.
 */
public interface OperationExecutor {

    void execute(Runnable command);

}
