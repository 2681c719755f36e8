package com.e1c.g5rt.eventlog.clientapi.filters;

import org.threeten.bp.Instant;

import com.e1c.g5rt.eventlog.clientapi.EventImportance;
import com.e1c.g5rt.eventlog.clientapi.IEvent;

/** The condition that an instant field lies within [from, to]. */
public final class EventsFilterRange implements IEventsFilterExpression {
    private final String field;
    private final Instant from;
    private final Instant to;

    EventsFilterRange(String field, Instant from, Instant to) {
        this.field = field;
        this.from = from;
        this.to = to;
    }

    @Override
    public boolean matches(IEvent event) {
        Object value = field(event, field);
        Instant at = value instanceof Instant ? (Instant) value : value == null ? null : Instant.parse(value.toString());
        return at != null && !at.isBefore(from) && !at.isAfter(to);
    }

    static Object field(IEvent event, String field) {
        switch (field) {
        case "_Date":
            return event.datetime();
        case "_Importance":
            return event.importance();
        case "_Type":
            return event.type();
        case "_Name":
            return event.name();
        case "_IsError":
            Object flag = event.getProperty(field);
            return flag != null ? flag : Boolean.valueOf(event.importance() == EventImportance.ERROR);
        default:
            return event.getProperty(field);
        }
    }
}
