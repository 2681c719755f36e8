package com.e1c.g5rt.server.appmanager.app.internal.application;

import com.e1c.chassis.app.lifecycle.api.Activate;
import com.e1c.chassis.app.lifecycle.api.Deactivate;
import com.e1c.chassis.app.lifecycle.api.LifecycleGroup;

import java.util.concurrent.Executor;

import org.springframework.stereotype.Component;

/**
 * Runs rollback and fast-stop actions on a pool of their own, so that they never queue behind
 * forward actions that are stuck in the pool of {@link InternalOperationScheduler}.
 */
@Component("AppManager.RollbackActionRunner")
class RollbackActionRunner implements Executor {

    /**
     * A pool made like the forward one; it is not a bean, so the forward runner stays the only
     * bean of its type.
     */
    private final InternalOperationScheduler pool = new InternalOperationScheduler();

    @Activate
    @LifecycleGroup("InfrastructureComponents-Init")
    void activate() {
        pool.activate();
    }

    @Deactivate
    @LifecycleGroup("InfrastructureComponents-Init")
    void deactivate() {
        pool.deactivate();
    }

    @Override
    public void execute(Runnable command) {
        pool.execute(command);
    }
}
