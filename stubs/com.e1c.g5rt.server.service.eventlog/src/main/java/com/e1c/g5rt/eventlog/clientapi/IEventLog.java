package com.e1c.g5rt.eventlog.clientapi;

import java.util.Map;

import org.threeten.bp.LocalDate;

import com.e1c.g5rt.eventlog.clientapi.filters.IEventsFilterExpression;

/** The event log of one application. */
public interface IEventLog {
    /**
     * Records an event now.
     *
     * @param importance the importance
     * @param type the kind
     * @param name the event name
     * @param properties further properties, such as {@code Description}
     * @return the recorded event
     */
    IEvent write(EventImportance importance, EventType type, String name, Map<String, Object> properties);

    /** @return the events matching the filter */
    IEventsSearchResult find(IEventsFilterExpression filter, FindOptions options);

    /** @return the events to export matching the filter; a null filter matches every event */
    IEventsSearchResult findExportData(IEventsFilterExpression filter, FindOptions options);

    /** Removes the events that the retention rules no longer keep. */
    void shrink(ShrinkSettings settings);

    /** Removes the events of UTC dates before the given one. */
    void trim(LocalDate olderThan);
}
