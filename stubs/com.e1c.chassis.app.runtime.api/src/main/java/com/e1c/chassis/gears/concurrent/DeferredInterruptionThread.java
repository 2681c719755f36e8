package com.e1c.chassis.gears.concurrent;

/**
 * A thread that, while it runs deferred work, keeps an interrupt pending instead of delivering it, and
 * delivers it when the work ends.
 */
final class DeferredInterruptionThread extends Thread {
    private int deferDepth;
    private boolean pending;

    DeferredInterruptionThread(Runnable target, String name) {
        super(target, name);
    }

    @Override
    public void interrupt() {
        synchronized (this) {
            if (deferDepth > 0) {
                pending = true;
                return;
            }
        }
        super.interrupt();
    }

    synchronized void enterDeferred() {
        deferDepth++;
    }

    /** @return whether an interrupt arrived meanwhile; it is delivered now */
    boolean exitDeferred() {
        synchronized (this) {
            if (--deferDepth > 0 || !pending) {
                return false;
            }
            pending = false;
        }
        super.interrupt();
        return true;
    }
}
