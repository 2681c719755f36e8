package com.e1c.g5rt.eventlog.clientapi;

import java.util.List;

import com.e1c.g5rt.server.service.eventlog.EventLogEntry;

/** The retention rules a shrink applies, one per importance (a null importance covers every event). */
public final class ShrinkSettings {
    private final List<EventLogEntry> entries;

    /** @param entries the retention rules */
    public ShrinkSettings(List<EventLogEntry> entries) {
        this.entries = List.copyOf(entries);
    }

    /** @return the retention rules */
    public List<EventLogEntry> getEntries() {
        return entries;
    }
}
