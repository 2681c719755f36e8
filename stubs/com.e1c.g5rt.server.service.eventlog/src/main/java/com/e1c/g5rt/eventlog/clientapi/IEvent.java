package com.e1c.g5rt.eventlog.clientapi;

import java.util.Map;

import org.threeten.bp.Instant;

/**
 * One event of an event log. Besides its own properties, the fields {@code _Date}, {@code _Importance},
 * {@code _Type}, {@code _Name} and {@code _IsError} can be filtered on.
 */
public interface IEvent {
    /** @return the id, unique within the log */
    String id();

    /** @return the importance */
    EventImportance importance();

    /** @return when the event happened */
    Instant datetime();

    /** @return the event name */
    String name();

    /** @return the event kind */
    EventType type();

    /** @return the named property, or null */
    Object getProperty(String name);

    /** @return all properties, such as {@code Description} and {@code _ErrorId} */
    Map<String, Object> getProperties();
}
