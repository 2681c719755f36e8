package com.e1c.g5rt.server.service.eventlog;

/**
 * Selects the events whose field (such as {@code _Importance}, {@code _Type}, {@code _Name} or a property name)
 * has the given value, compared by text.
 */
public final class EventLogSelector {
    private final String type;
    private final String value;

    /**
     * @param type the field name
     * @param value the value
     */
    public EventLogSelector(String type, String value) {
        this.type = type;
        this.value = value;
    }

    /** @return the field name */
    public String getType() {
        return type;
    }

    /** @return the value */
    public String getValue() {
        return value;
    }
}
