package com.e1c.g5rt.server.appmanager.app.api.application.pult;

import java.math.BigDecimal;
import java.util.Map;

import org.threeten.bp.Instant;

/**
 * An application's business statistics over a period.
 *
 * @param start the start of the period
 * @param end the end of the period
 * @param data the values by category and name
 */
public record PultStatisticsReport(Instant start, Instant end, Map<PultCategory, Map<String, BigDecimal>> data) {
}
