package com.e1c.g5rt.eventlog.clientapi.filters;

import java.util.ArrayList;
import java.util.List;

import com.e1c.g5rt.eventlog.clientapi.IEvent;

/** A conjunction of conditions; an empty one is always true. */
public final class EventsFilterAnd implements IEventsFilterExpression {
    private final List<IEventsFilterExpression> terms = new ArrayList<>();

    EventsFilterAnd() {
    }

    /** @return this, with the condition added */
    public EventsFilterAnd add(IEventsFilterExpression e) {
        terms.add(e);
        return this;
    }

    @Override
    public boolean matches(IEvent event) {
        return terms.isEmpty() || terms.stream().allMatch(t -> t.matches(event));
    }
}
