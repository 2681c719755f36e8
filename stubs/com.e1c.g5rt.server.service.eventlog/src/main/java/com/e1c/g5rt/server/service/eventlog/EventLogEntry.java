package com.e1c.g5rt.server.service.eventlog;

import com.e1c.g5rt.eventlog.clientapi.EventImportance;

/** A retention rule of an event log: how long and how much of one importance (null for every event) is kept. */
public final class EventLogEntry {
    private final EventImportance importance;
    private final Integer retentionPeriod;
    private final Long retentionSize;

    /**
     * @param importance the importance ruled, or null for every event
     * @param retentionPeriod days to keep, or null for no limit
     * @param retentionSize megabytes to keep, or null for no limit
     */
    public EventLogEntry(EventImportance importance, Integer retentionPeriod, Long retentionSize) {
        this.importance = importance;
        this.retentionPeriod = retentionPeriod;
        this.retentionSize = retentionSize;
    }

    /** @return the importance ruled, or null for every event */
    public EventImportance getImportance() {
        return importance;
    }

    /** @return days to keep, or null for no limit */
    public Integer getRetentionPeriod() {
        return retentionPeriod;
    }

    /** @return megabytes to keep, or null for no limit */
    public Long getRetentionSize() {
        return retentionSize;
    }
}
