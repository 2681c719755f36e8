package com.e1c.g5rt.app.manager.lifecycle.spi;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/** Records the signals an action gives and counts the shared latch down on the first one only. */
abstract class SignalledObserver {

    private final CountDownLatch shared;
    private final CountDownLatch own = new CountDownLatch(1);
    private final AtomicBoolean signalled = new AtomicBoolean();
    final List<LifecycleActionException> failures = new CopyOnWriteArrayList<>();
    final List<LifecycleActionException> refusals = new CopyOnWriteArrayList<>();
    volatile boolean acted;

    SignalledObserver(CountDownLatch shared) {
        this.shared = shared;
    }

    final void signal(boolean didAct) {
        acted |= didAct;
        if (signalled.compareAndSet(false, true)) {
            own.countDown();
            shared.countDown();
        }
    }

    /** @return false if the wait for all the observers' first signals was interrupted */
    static boolean awaitAll(List<? extends SignalledObserver> observers) {
        try {
            for (SignalledObserver observer : observers) {
                observer.own.await();
            }
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }
}
