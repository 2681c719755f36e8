package com.e1c.g5rt.eventlog.clientapi.filters;

import java.util.ArrayList;
import java.util.List;

import com.e1c.g5rt.eventlog.clientapi.IEvent;

/** A disjunction of conditions; an empty one is always true, so it adds no condition. */
public final class EventsFilterOr implements IEventsFilterExpression {
    private final List<IEventsFilterExpression> terms = new ArrayList<>();

    EventsFilterOr() {
    }

    /** @return this, with the condition added */
    public EventsFilterOr add(IEventsFilterExpression e) {
        terms.add(e);
        return this;
    }

    @Override
    public boolean matches(IEvent event) {
        return terms.isEmpty() || terms.stream().anyMatch(t -> t.matches(event));
    }
}
