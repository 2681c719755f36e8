package com.e1c.g5rt.standin.eventlog;

import java.util.Map;

import org.threeten.bp.Instant;

import com.e1c.g5rt.eventlog.clientapi.EventImportance;
import com.e1c.g5rt.eventlog.clientapi.EventType;
import com.e1c.g5rt.eventlog.clientapi.IEvent;

/** An event as stored, one JSON object per line of a partition file; {@code date} is ISO-8601 UTC. */
record StoredEvent(String id, EventImportance importance, String date, String name, EventType type,
        Map<String, Object> properties) implements IEvent {

    @Override
    public Instant datetime() {
        return Instant.parse(date);
    }

    @Override
    public Object getProperty(String propertyName) {
        return properties == null ? null : properties.get(propertyName);
    }

    @Override
    public Map<String, Object> getProperties() {
        return properties == null ? Map.of() : properties;
    }
}
