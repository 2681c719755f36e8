package com.e1c.g5rt.standin.common;

import org.springframework.stereotype.Component;
import org.threeten.bp.Instant;

import com.e1c.g5rt.utils.common.time.ITimeService;

/** Stand-in: the server's clock, reading the system clock. */
@Component("StandIn.SystemTimeService")
public class SystemTimeService implements ITimeService {
    @Override
    public Instant now() {
        return Instant.now();
    }
}
