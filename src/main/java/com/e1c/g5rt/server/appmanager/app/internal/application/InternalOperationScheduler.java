/*
 * Executor for internal long-running operations, backed by a fixed-size pool of non-daemon threads
 * created on activation and shut down on deactivation. The pool size is half the available
 * processors but at least 4: 16 processors give 8 threads, and 6 processors give 4. Tasks beyond
 * the thread count wait in an unbounded queue and are not rejected.
 */
package com.e1c.g5rt.server.appmanager.app.internal.application;

import com.e1c.chassis.app.lifecycle.api.Activate;
import com.e1c.chassis.app.lifecycle.api.Deactivate;
import com.e1c.chassis.app.lifecycle.api.LifecycleGroup;
import com.e1c.chassis.gears.concurrent.DefaultThreadFactory;
import com.e1c.g5rt.server.instance.lifecycle.LifecycleLogs;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component("AppManager.InternalOperationScheduler")
@Qualifier("AppManager.InternalOperationScheduler")
class InternalOperationScheduler implements Executor {
    private final Logger LOG = LoggerFactory.getLogger(InternalOperationScheduler.class);
    /**
     * Null until activate runs, so calling execute before then fails with a NullPointerException.
     */
    private ThreadPoolExecutor executor;

    /**
     * Создает пул потоков для выполнения операций.
     */
    @Activate
    @LifecycleGroup("InfrastructureComponents-Init")
    void activate() {
        int maxPoolSize = Math.max(4, Runtime.getRuntime().availableProcessors() / 2);
        final int keepAliveTime = 60;
        DefaultThreadFactory threadFactory = DefaultThreadFactory.named("appmanager-internal-longops")
                .nonDaemon()
                .logUncaughtExceptions(LOG.getName())
                .deferInterruption()
                .build();
        // Core and maximum sizes are equal and the queue is unbounded, so the pool never grows
        // beyond maxPoolSize. The 60-second keep-alive only affects threads above the core size,
        // and there are none here.
        executor = new ThreadPoolExecutor(maxPoolSize, maxPoolSize,
                keepAliveTime, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(), threadFactory);
        LifecycleLogs.logger.debug("The operation executor pool with max size {} has been created.",
                maxPoolSize);
    }

    /**
     * Останавливает пул потоков и дожидается завершения операций.
     */
    @Deactivate
    @LifecycleGroup("InfrastructureComponents-Init")
    void deactivate() {
        if (executor == null) {
            return;
        }
        // shutdownNow interrupts running tasks and drops queued ones, then the method waits until
        // every running task has finished.
        executor.shutdownNow();
        LifecycleLogs.logger.debug("The operation executor pool has been shut down.");
        // An interruption received while waiting is re-asserted on the current thread only after
        // the pool has terminated, so the caller still sees it.
        if (awaitTermination()) {
            Thread.currentThread().interrupt();
        }
    }

    private boolean awaitTermination() {
        boolean interrupted = false;
        try {
            // Waits in 5-second slices and logs at trace level after each slice in which tasks are
            // still running.
            while (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                LOG.trace("Long operations still running after server shutdown...");
            }
        } catch (InterruptedException e) {
            // After an interruption the wait starts again recursively, so deactivation does not
            // return before the pool terminates. The method returns true if any interruption
            // occurred.
            interrupted = true;
            awaitTermination();
        }
        return interrupted;
    }

    @Override
    public void execute(Runnable command) {
        executor.execute(command);
    }
}
