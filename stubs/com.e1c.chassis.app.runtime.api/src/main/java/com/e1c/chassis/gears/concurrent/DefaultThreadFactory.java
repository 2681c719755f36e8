package com.e1c.chassis.gears.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.LoggerFactory;

/** A thread factory naming its threads {@code <prefix>-<n>}, built by {@link #named(String)}. */
public final class DefaultThreadFactory implements ThreadFactory {
    private final String prefix;
    private final boolean daemon;
    private final String loggerName;
    private final boolean deferInterruption;
    private final AtomicInteger counter = new AtomicInteger();

    private DefaultThreadFactory(Builder builder) {
        this.prefix = builder.prefix;
        this.daemon = builder.daemon;
        this.loggerName = builder.loggerName;
        this.deferInterruption = builder.deferInterruption;
    }

    /** @return a builder of daemon threads named after the prefix */
    public static Builder named(String namePrefix) {
        return new Builder(namePrefix);
    }

    @Override
    public Thread newThread(Runnable r) {
        String name = prefix + "-" + counter.incrementAndGet();
        Thread thread = deferInterruption ? DeferredInterruptionThreads.newThread(r, name) : new Thread(r, name);
        thread.setDaemon(daemon);
        if (loggerName != null) {
            thread.setUncaughtExceptionHandler((t, e) -> LoggerFactory.getLogger(loggerName)
                .error("Uncaught exception in thread {}", t.getName(), e));
        }
        return thread;
    }

    /** Builds a {@link DefaultThreadFactory}. */
    public static final class Builder {
        private final String prefix;
        private boolean daemon = true;
        private String loggerName;
        private boolean deferInterruption;

        private Builder(String prefix) {
            this.prefix = prefix;
        }

        /** @return this builder, making non-daemon threads */
        public Builder nonDaemon() {
            daemon = false;
            return this;
        }

        /** @return this builder, logging uncaught exceptions to the named logger */
        public Builder logUncaughtExceptions(String name) {
            loggerName = name;
            return this;
        }

        /** @return this builder, making threads on which {@link DeferredInterruptionThreads} defers interrupts */
        public Builder deferInterruption() {
            deferInterruption = true;
            return this;
        }

        /** @return the factory */
        public DefaultThreadFactory build() {
            return new DefaultThreadFactory(this);
        }
    }
}
