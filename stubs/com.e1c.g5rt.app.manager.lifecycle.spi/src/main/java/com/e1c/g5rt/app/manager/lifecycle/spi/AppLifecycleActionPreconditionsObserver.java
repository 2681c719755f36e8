package com.e1c.g5rt.app.manager.lifecycle.spi;

import java.util.concurrent.CountDownLatch;

/** Records the outcome of one action's precondition check. */
public final class AppLifecycleActionPreconditionsObserver extends SignalledObserver
        implements IAppLifecycleActionPreconditionsObserver {

    private AppLifecycleActionPreconditionsObserver(CountDownLatch latch) {
        super(latch);
    }

    /**
     * @param latch counted down once, on the first signal
     * @return a new observer
     */
    public static AppLifecycleActionPreconditionsObserver create(CountDownLatch latch) {
        return new AppLifecycleActionPreconditionsObserver(latch);
    }

    @Override
    public void preconditionsMet() {
        signal(true);
    }

    @Override
    public void preconditionsFailed(LifecycleActionException failure) {
        refusals.add(failure);
        signal(false);
    }

    @Override
    public void noActionNecessary() {
        signal(false);
    }

    @Override
    public void failed(LifecycleActionException failure) {
        failures.add(failure);
        signal(false);
    }
}
