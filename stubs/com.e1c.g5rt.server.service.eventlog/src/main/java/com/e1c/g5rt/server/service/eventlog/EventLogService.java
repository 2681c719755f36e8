package com.e1c.g5rt.server.service.eventlog;

import java.util.List;
import java.util.function.Consumer;

import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;

/**
 * Imports archived event-log partitions into an application's event log; events already present (by id)
 * are skipped.
 */
public interface EventLogService {
    /**
     * @param items the number of partitions the archive declares
     * @param importedFileConsumer receives the key of each imported partition
     * @throws java.io.UncheckedIOException if a partition cannot be read
     */
    void importFiles(G5ApplicationId appId, int items, List<EventLogSource> sources,
            Consumer<String> importedFileConsumer);

    /**
     * Imports one file holding events, as a JSON array or one JSON event per line.
     *
     * @throws java.io.UncheckedIOException if it cannot be read
     */
    void importSource(G5ApplicationId appId, int items, EventLogSource source,
            Consumer<String> importedFileConsumer);
}
