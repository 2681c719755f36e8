package com.e1c.chassis.gears.concurrent;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;

/** Runs work so that a thread interrupt arriving meanwhile does not cut it off. */
public final class DeferredInterruptionThreads {
    private static final AtomicInteger COUNTER = new AtomicInteger();

    private DeferredInterruptionThreads() {
    }

    /**
     * Runs the task with interruption deferred: inline on a deferred-interruption thread, otherwise on a
     * new one, waiting for it to finish even if interrupted. An interrupt that arrived meanwhile is
     * delivered afterwards as the thread's interrupt flag.
     *
     * @throws InterruptedException if the thread was interrupted before the task started
     * @throws ExecutionException if the task failed, with its exception as cause
     */
    public static <T> T runUninterruptedly(Callable<T> task) throws InterruptedException, ExecutionException {
        if (Thread.interrupted()) {
            throw new InterruptedException("Interrupted before the task started");
        }
        if (Thread.currentThread() instanceof DeferredInterruptionThread) {
            return runDeferred(task);
        }
        FutureTask<T> future = start(task);
        boolean interrupted = false;
        try {
            while (true) {
                try {
                    return future.get();
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
        } finally {
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Runs the task in a deferred-interruption thread and waits for it; on such a thread it runs inline.
     *
     * @throws InterruptedException if the wait was interrupted; the task goes on
     * @throws ExecutionException if the task failed, with its exception as cause
     */
    public static <T> T inDeferredInterruptionThreadSync(Callable<T> task)
            throws InterruptedException, ExecutionException {
        if (Thread.currentThread() instanceof DeferredInterruptionThread) {
            return runDeferred(task);
        }
        return start(task).get();
    }

    static Thread newThread(Runnable target, String name) {
        return new DeferredInterruptionThread(target, name);
    }

    private static <T> T runDeferred(Callable<T> task) throws ExecutionException {
        try {
            return callDeferred(task);
        } catch (Exception e) {
            throw new ExecutionException(e);
        }
    }

    private static <T> T callDeferred(Callable<T> task) throws Exception {
        DeferredInterruptionThread thread = (DeferredInterruptionThread) Thread.currentThread();
        thread.enterDeferred();
        try {
            return task.call();
        } finally {
            thread.exitDeferred();
        }
    }

    private static <T> FutureTask<T> start(Callable<T> task) {
        FutureTask<T> future = new FutureTask<>(() -> callDeferred(task));
        Thread thread = newThread(future, "deferred-interruption-" + COUNTER.incrementAndGet());
        thread.start();
        return future;
    }
}
