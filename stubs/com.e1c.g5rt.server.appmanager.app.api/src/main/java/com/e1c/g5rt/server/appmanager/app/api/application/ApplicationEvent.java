package com.e1c.g5rt.server.appmanager.app.api.application;

import com.e1c.annotations.Nullable;

import java.util.Map;

import org.threeten.bp.Instant;

/**
 * One event of an application's event log.
 *
 * @param id the event's id
 * @param impact its importance
 * @param date when it happened
 * @param type its name
 * @param kind its type
 * @param description its description, if any
 * @param properties all its properties
 */
public record ApplicationEvent(String id, String impact, Instant date, String type, String kind,
        @Nullable String description, Map<String, Object> properties) {
}
