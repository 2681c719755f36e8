package com.e1c.g5rt.utils.common.time;

import org.threeten.bp.Instant;

/** The server's clock. */
public interface ITimeService {
    /** @return the current instant */
    Instant now();

    /** @return the current time in milliseconds since the epoch */
    default long currentTimeMillis() {
        return now().toEpochMilli();
    }
}
