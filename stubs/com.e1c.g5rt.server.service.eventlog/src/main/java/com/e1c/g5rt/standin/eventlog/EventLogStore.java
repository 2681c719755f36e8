package com.e1c.g5rt.standin.eventlog;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.threeten.bp.Instant;

import com.e1c.chassis.app.instance.api.IInstance;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.eventlog.clientapi.IEventLog;
import com.e1c.g5rt.eventlog.clientapi.filters.IEventsFilterExpression;
import com.e1c.g5rt.server.service.eventlog.EventLogExportService;
import com.e1c.g5rt.server.service.eventlog.EventLogProvider;
import com.e1c.g5rt.server.service.eventlog.EventLogRegistry;
import com.e1c.g5rt.server.service.eventlog.EventLogSelector;
import com.e1c.g5rt.server.service.eventlog.EventLogService;
import com.e1c.g5rt.server.service.eventlog.EventLogSource;

/**
 * Stand-in: the server's event-log service, keeping each application's events in files under
 * {@code <data directory>/eventlog/<application id>/}.
 */
@Component("StandIn.EventLogStore")
public class EventLogStore implements EventLogProvider, EventLogRegistry, EventLogExportService, EventLogService {
    private final IInstance instance;
    private final Map<G5ApplicationId, ApplicationEventLog> logs = new ConcurrentHashMap<>();

    /** @param instance gives the data directory */
    @Autowired
    public EventLogStore(IInstance instance) {
        this.instance = instance;
    }

    @Override
    public IEventLog get(G5ApplicationId appId) {
        return log(appId);
    }

    @Override
    public int exportPartitions(G5ApplicationId appId, Consumer<EventLogSource> partitionConsumer) {
        return log(appId).exportPartitions(partitionConsumer);
    }

    @Override
    public void exportRange(G5ApplicationId appId, OutputStream out, Instant from, Instant to,
            List<EventLogSelector> selectors) throws IOException {
        List<StoredEvent> events = log(appId).select(e -> !e.datetime().isBefore(from) && !e.datetime().isAfter(to)
            && (selectors.isEmpty() || selectors.stream()
                .anyMatch(s -> IEventsFilterExpression.equals(s.getType(), s.getValue()).matches(e))));
        out.write(ApplicationEventLog.MAPPER.writeValueAsBytes(events));
    }

    @Override
    public void importFiles(G5ApplicationId appId, int items, List<EventLogSource> sources,
            Consumer<String> importedFileConsumer) {
        sources.forEach(source -> importSource(appId, items, source, importedFileConsumer));
    }

    @Override
    public void importSource(G5ApplicationId appId, int items, EventLogSource source,
            Consumer<String> importedFileConsumer) {
        log(appId).importFile(source.getFile());
        importedFileConsumer.accept(source.getKey());
    }

    private ApplicationEventLog log(G5ApplicationId appId) {
        return logs.computeIfAbsent(appId, id -> new ApplicationEventLog(
            instance.getDataDirectory().resolve("eventlog").resolve(id.serializeToString())));
    }
}
