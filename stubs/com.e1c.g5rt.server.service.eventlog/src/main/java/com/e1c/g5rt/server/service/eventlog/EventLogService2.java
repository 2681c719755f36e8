package com.e1c.g5rt.server.service.eventlog;

import java.util.List;

import com.e1c.g5rt.eventlog.clientapi.EventImportance;
import com.e1c.g5rt.eventlog.clientapi.ShrinkSettings;

/** Event-log retention settings and export selectors. */
public interface EventLogService2 {
    /** @return the rules in the settings XML; none for null or blank text */
    List<EventLogEntry> parseEntries(String settingsXml);

    /** @return a rule */
    EventLogEntry createEntry(EventImportance importance, Integer retentionPeriod, Long retentionSize);

    /** @return the settings XML holding the rules, read back by {@link #parseEntries(String)} */
    String serializeEntries(List<EventLogEntry> entries);

    /** @return the rules applied when none are set */
    List<EventLogEntry> getDefaultEntries();

    /** @return the shrink settings applying the rules */
    ShrinkSettings toShrinkSettings(List<EventLogEntry> entries);

    /** @return a selector of the events whose field {@code type} has the value */
    EventLogSelector createSelector(String type, String value);
}
