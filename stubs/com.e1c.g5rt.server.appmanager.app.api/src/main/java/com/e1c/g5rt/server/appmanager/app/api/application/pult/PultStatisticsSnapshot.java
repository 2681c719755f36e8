package com.e1c.g5rt.server.appmanager.app.api.application.pult;

import java.math.BigDecimal;
import java.util.Map;

import org.threeten.bp.Instant;

/**
 * An application's current statistics.
 *
 * @param start the start of the period they cover
 * @param end the end of that period
 * @param values the values by category and name
 */
public record PultStatisticsSnapshot(Instant start, Instant end, Map<PultCategory, Map<String, BigDecimal>> values) {
}
