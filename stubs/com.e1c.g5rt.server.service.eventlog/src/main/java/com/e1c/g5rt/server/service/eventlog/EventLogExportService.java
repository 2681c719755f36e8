package com.e1c.g5rt.server.service.eventlog;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.function.Consumer;

import org.threeten.bp.Instant;

import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;

/** Exports an application's event log. */
public interface EventLogExportService {
    /**
     * Hands every stored partition of the log to the consumer, one at a time.
     *
     * @return the number of partitions
     */
    int exportPartitions(G5ApplicationId appId, Consumer<EventLogSource> partitionConsumer);

    /**
     * Writes the events of [from, to] that match any selector (every event when there are none) as a JSON
     * array, earliest first. Leaves the stream open.
     *
     * @throws IOException on a write failure
     */
    void exportRange(G5ApplicationId appId, OutputStream out, Instant from, Instant to,
            List<EventLogSelector> selectors) throws IOException;
}
