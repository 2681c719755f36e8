package com.e1c.g5rt.appengine.core.pult.rapi;

import com.e1c.g5.runtime.core.context.rapi.ApplicationContext2;

import java.math.BigDecimal;
import java.util.Map;

import org.threeten.bp.Instant;

/** Collects an application's statistics. */
public interface PultStatisticsProvider {
    RawPultStatistics getRawStatistics(ApplicationContext2 ctx);

    Map<PultStatisticsCategory, Map<String, BigDecimal>> getStatistics(ApplicationContext2 ctx, Instant start,
            Instant end);
}
