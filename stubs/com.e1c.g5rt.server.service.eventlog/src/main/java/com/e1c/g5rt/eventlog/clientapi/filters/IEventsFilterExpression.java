package com.e1c.g5rt.eventlog.clientapi.filters;

import org.threeten.bp.Instant;

import com.e1c.g5rt.eventlog.clientapi.IEvent;

/** A condition on events, built with the static factories. */
public interface IEventsFilterExpression {
    /** @return whether the event satisfies this condition */
    boolean matches(IEvent event);

    /** @return the condition that the field's instant lies within [from, to] */
    static EventsFilterRange range(String field, Instant from, Instant to) {
        return new EventsFilterRange(field, from, to);
    }

    /** @return an empty conjunction, which every event satisfies */
    static EventsFilterAnd and() {
        return new EventsFilterAnd();
    }

    /** @return an empty disjunction, which every event satisfies until a condition is added */
    static EventsFilterOr or() {
        return new EventsFilterOr();
    }

    /** @return the condition that the field equals the value, compared also by text */
    static IEventsFilterExpression equals(String field, Object value) {
        return event -> {
            Object actual = EventsFilterRange.field(event, field);
            return actual == null ? value == null : value != null && actual.toString().equals(value.toString());
        };
    }
}
