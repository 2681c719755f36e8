package com.e1c.g5rt.appengine.core.pult.rapi;

import java.math.BigDecimal;
import java.util.Map;

import org.threeten.bp.Instant;

/** A snapshot of application statistics: named values per category over a period. */
public final class RawPultStatistics {
    private final Instant start;
    private final Instant end;
    private final Map<PultStatisticsCategory, Map<String, BigDecimal>> values;

    public RawPultStatistics(Instant start, Instant end, Map<PultStatisticsCategory, Map<String, BigDecimal>> values) {
        this.start = start;
        this.end = end;
        this.values = values;
    }

    public Instant getStart() {
        return start;
    }

    public Instant getEnd() {
        return end;
    }

    public Map<PultStatisticsCategory, Map<String, BigDecimal>> getValues() {
        return values;
    }
}
