package com.e1c.g5rt.app.manager.lifecycle.spi;

import java.util.concurrent.CountDownLatch;

/** Records the outcome of one action's perform or rollback. */
public final class AppLifecycleActionObserver extends SignalledObserver implements IAppLifecycleActionObserver {

    private AppLifecycleActionObserver(CountDownLatch latch) {
        super(latch);
    }

    /**
     * @param latch counted down once, on the first signal
     * @return a new observer
     */
    public static AppLifecycleActionObserver create(CountDownLatch latch) {
        return new AppLifecycleActionObserver(latch);
    }

    @Override
    public void completed() {
        signal(true);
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
