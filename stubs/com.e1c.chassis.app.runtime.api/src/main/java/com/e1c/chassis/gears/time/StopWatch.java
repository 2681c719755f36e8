package com.e1c.chassis.gears.time;

import java.util.concurrent.TimeUnit;

/** Measures elapsed time in a given unit. */
public final class StopWatch {
    private final TimeUnit unit;
    private final long start;
    private long stopped = -1;

    private StopWatch(TimeUnit unit) {
        this.unit = unit;
        this.start = System.nanoTime();
    }

    /** @return a running stop watch reporting in the unit */
    public static StopWatch newStartedInstance(TimeUnit unit) {
        return new StopWatch(unit);
    }

    /** Stops the watch, if running. @return the elapsed time */
    public synchronized long stop() {
        if (stopped < 0) {
            stopped = System.nanoTime();
        }
        return getElapsed();
    }

    /** @return the time from start to stop, or to now while running */
    public synchronized long getElapsed() {
        long end = stopped < 0 ? System.nanoTime() : stopped;
        return unit.convert(end - start, TimeUnit.NANOSECONDS);
    }
}
