/*
 * Collects cache statistics: hits, successful and failed loads on a miss, and the minimum, maximum
 * and total duration of the successful loads. The whole state is one immutable CacheStats snapshot
 * held in an AtomicReference. Each record method reads the current snapshot, derives a new one
 * with a single change and installs it with compareAndSet, retrying on contention, so concurrent
 * updates are not lost and no lock is taken. Readers take one snapshot, so every value they report
 * comes from the same moment.
 */
package com.e1c.g5rt.server.appmanager.app.internal.application.appengine.support;

import java.util.concurrent.atomic.AtomicReference;

class CacheKpi
{
    /**
     * Replaced whole on every update and never modified in place.
     */
    private final AtomicReference<CacheStats> state;

    CacheKpi()
    {
        state = new AtomicReference<>(new CacheStats());
    }

    void recordSuccess(long duration)
    {
        // If another thread installs a snapshot between get and compareAndSet, the swap fails and
        // the update is recomputed from the newer snapshot. Each update is a new object, so the
        // reference comparison cannot mistake a stale snapshot for the current one.
        for (;;)
        {
            CacheStats cur = state.get();
            CacheStats update = CacheStats.withSuccess(cur, duration);
            if (state.compareAndSet(cur, update))
            {
                break;
            }
        }
    }

    void recordFailure(long duration)
    {
        for (;;)
        {
            CacheStats cur = state.get();
            CacheStats update = CacheStats.withFailure(cur, duration);
            if (state.compareAndSet(cur, update))
            {
                break;
            }
        }
    }

    /**
     * Only the hit counter changes; duration figures are untouched.
     */
    void recordHit()
    {
        for (;;)
        {
            CacheStats cur = state.get();
            CacheStats update = CacheStats.withHit(cur);
            if (state.compareAndSet(cur, update))
            {
                break;
            }
        }
    }

    public long getMissSuccessCalls()
    {
        return state.get().missSuccessCalls;
    }

    public long getCacheHits()
    {
        return state.get().hits;
    }

    @Override
    public String toString()
    {
        // Reads the reference once, so all fields printed belong to the same snapshot even while
        // other threads keep recording.
        CacheStats cur = state.get();
        return new StringBuilder()
                .append("KPI{")
                .append("cache-hits=")
                .append(cur.hits)
                .append("; cache-miss-success-calls=")
                .append(cur.missSuccessCalls)
                .append("; cache-miss-failed-calls=")
                .append(cur.missFailedCalls)
                .append("; cache-miss-min-duration-millis=")
                .append(cur.getMinDurationMillis())
                .append("; cache-miss-max-duration-millis=")
                .append(cur.maxDurationMillis)
                .append("; cache-miss-avg-duration-millis=")
                .append(cur.getAvgDurationMillis())
                .toString();
    }

    private static class CacheStats
    {
        private final long hits;

        private final long missSuccessCalls;
        private final long missFailedCalls;
        /**
         * Starts at Long.MAX_VALUE so that the first Math.min in withSuccess takes the first
         * duration; getMinDurationMillis hides this starting value.
         */
        private final long minDurationMillis;
        private final long maxDurationMillis;

        /**
         * Sum of successful load durations, used only to compute the average.
         */
        private final long totalDurationMillis;

        CacheStats()
        {
            this.hits = 0;
            this.missSuccessCalls = 0;
            this.missFailedCalls = 0;
            this.minDurationMillis = Long.MAX_VALUE;
            this.maxDurationMillis = 0;
            this.totalDurationMillis = 0;
        }

        CacheStats(long hits,
                long missSuccessCalls,
                long missFailedCalls,
                long minMillis,
                long maxMillis,
                long totalDurationMillis)
        {
            this.hits = hits;
            this.missSuccessCalls = missSuccessCalls;
            this.missFailedCalls = missFailedCalls;
            this.minDurationMillis = minMillis;
            this.maxDurationMillis = maxMillis;
            this.totalDurationMillis = totalDurationMillis;
        }

        /**
         * Example: from a fresh snapshot, successes of 30 and then 10 ms give min 30 then 10, max
         * 30 and total 40, so the average is 40 / 2 = 20.
         */
        static CacheStats withSuccess(CacheStats cur, long duration)
        {
            return new CacheStats(cur.hits,
                    cur.missSuccessCalls + 1,
                    cur.missFailedCalls,
                    Math.min(cur.minDurationMillis, duration),
                    Math.max(cur.maxDurationMillis, duration),
                    cur.totalDurationMillis + duration);
        }

        static CacheStats withFailure(CacheStats cur, long duration)
        {
            // A failed call counts as failed only; the durations are those of successful calls.
            return new CacheStats(cur.hits,
                    cur.missSuccessCalls,
                    cur.missFailedCalls + 1,
                    cur.minDurationMillis,
                    cur.maxDurationMillis,
                    cur.totalDurationMillis);
        }

        static CacheStats withHit(CacheStats cur)
        {
            return new CacheStats(cur.hits + 1,
                    cur.missSuccessCalls,
                    cur.missFailedCalls,
                    cur.minDurationMillis,
                    cur.maxDurationMillis,
                    cur.totalDurationMillis);
        }

        /**
         * Reports 0 instead of Long.MAX_VALUE while no successful load has been recorded.
         */
        long getMinDurationMillis()
        {
            return missSuccessCalls == 0 ? 0 : minDurationMillis;
        }

        long getAvgDurationMillis()
        {
            // Integer division truncates: a total of 41 ms over 2 calls gives 20; the zero check
            // avoids division by zero before the first success.
            return missSuccessCalls == 0 ? 0 : totalDurationMillis / missSuccessCalls;
        }
    }
}
