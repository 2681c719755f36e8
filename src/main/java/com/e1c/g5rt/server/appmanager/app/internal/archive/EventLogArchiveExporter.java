/*
 * Writes an application's event log into an archive in one of two ways. exportEventLog copies
 * stored partition files into event_log/<key> as the export service hands each source to a
 * consumer, then records the partition count. exportEventLogRange resolves a time range from the
 * request, defaulting to the first logged event and to now. It then writes one JSON entry per UTC
 * day, filtered by selectors built from the request's sources. Both paths write archive_info.json
 * only after all log data has been written.
 */
package com.e1c.g5rt.server.appmanager.app.internal.archive;

import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.eventlog.clientapi.FindOptions;
import com.e1c.g5rt.eventlog.clientapi.IEvent;
import com.e1c.g5rt.eventlog.clientapi.IEventLog;
import com.e1c.g5rt.eventlog.clientapi.IEventsSearchResult;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationRequest;
import com.e1c.g5rt.server.appmanager.app.api.application.ArchiveUploadException;
import com.e1c.g5rt.server.appmanager.archive.ArchiveExtractor;
import com.e1c.g5rt.server.operations.OperationContext;
import com.e1c.g5rt.server.service.eventlog.EventLogExportService;
import com.e1c.g5rt.server.service.eventlog.EventLogProvider;
import com.e1c.g5rt.server.service.eventlog.EventLogSelector;
import com.e1c.g5rt.server.service.eventlog.EventLogService2;
import com.e1c.g5rt.server.service.eventlog.EventLogSource;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import java8.util.Maps;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.threeten.bp.Instant;
import org.threeten.bp.ZoneOffset;
import org.threeten.bp.format.DateTimeFormatter;
import org.threeten.bp.temporal.ChronoUnit;

@Component("AppManager.G5EventLogExporter")
public final class EventLogArchiveExporter
{
    /**
     * Names each per-day entry by the UTC date of the partition start, followed by ".json".
     */
    private static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMdd");

    private static final String JSON_EXTENSION = "json";

    /**
     * A static mapper with no extra modules, shared by both archive_info.json writers.
     */
    private static final com.fasterxml.jackson.databind.ObjectMapper objectMapper =
            new com.fasterxml.jackson.databind.ObjectMapper();

    private final EventLogExportService eventLogService;
    private final EventLogProvider eventLogProvider;
    private final EventLogService2 eventLogSourceResolver;
    private final ArchiveExtractor archiveExtractor;

    @Autowired
    public EventLogArchiveExporter(
            EventLogExportService eventLogService,
            EventLogProvider eventLogProvider,
            EventLogService2 eventLogSourceResolver,
            ArchiveExtractor archiveExtractor)
    {
        this.eventLogService = eventLogService;
        this.eventLogProvider = eventLogProvider;
        this.eventLogSourceResolver = eventLogSourceResolver;
        this.archiveExtractor = archiveExtractor;
    }

    public void exportEventLog(OperationContext context,
                              G5ApplicationId appId,
                              ArchiveWriter rootWriter)
    {
        context.reportStatus(() -> "Exporting event log");
        // accept is synchronized, so its copy and detail report never interleave if the export
        // service calls it from more than one thread. Each source file is copied to
        // event_log/<source key>.
        Consumer<EventLogSource> partitionConsumer = new Consumer<>()
        {
            @Override
            public synchronized void accept(EventLogSource eventLogSource)
            {
                Path exportPath = rootWriter.resolve("event_log");
                rootWriter.copyFile(eventLogSource.getFile(),
                        exportPath.resolve(eventLogSource.getKey()), false
                );
                context.reportDetail(() -> "Exported: " + eventLogSource.getKey());
            }
        };

        // The count returned by exportPartitions is written as {"event_log_items": count} after
        // every partition has been copied.
        int partitionCount = eventLogService.exportPartitions(appId, partitionConsumer);
        rootWriter.writeText("archive_info.json", true, (writer) ->
        {
            try
            {
                writer.write(objectMapper.writeValueAsString(Maps.of("event_log_items", partitionCount)));
                writer.flush();
            }
            catch (Throwable thrown)
            {
                throw sneakyThrow(thrown);
            }
        });
    }

    /**
     * Exports the resolved range as one entry per UTC day and then writes the range metadata. A
     * start after the finish fails before anything is written. An equal start and finish is
     * allowed and yields one partition.
     */
    public void exportEventLogRange(OperationContext context,
                   G5ApplicationId appId,
                   ArchiveWriter rootWriter,
                   ApplicationRequest request)
    {
        Instant start = resolveRangeStart(appId, request);
        Instant finish = resolveRangeEnd(request);
        if (start.isAfter(finish))
        {
            throw new ArchiveUploadException(IMessageList.Messages.eventlog_incorrect_export_date_range());
        }
        List<EventLogSelector> eventLogSourcesList = collectEventLogSources(request);

        // Used only in the status text. For example, a start at 00:00 on one day and a finish at
        // 12:00 two days later gives 2 whole days plus 1, so "of 3", matching three partitions.
        long days = start.until(finish, ChronoUnit.DAYS) + 1;
        int dayNum = 0;
        Instant dayStart = start;
        // The do-while writes at least one partition even when start equals finish.
        do
        {
            String logMessage = String.format("Exporting eventlog partition %d of %d", ++dayNum, days);
            context.reportStatus(() -> logMessage);

            // The first partition begins at start itself, which can be mid-day, and later
            // partitions begin at UTC midnight. Each one ends at its day's last nanosecond or at
            // finish, whichever is earlier.
            Instant exportEnd = partitionEnd(dayStart);
            if (exportEnd.isAfter(finish))
            {
                exportEnd = finish;
            }

            exportPartition(appId, rootWriter, dayStart, exportEnd, eventLogSourcesList);
            // nextPartitionStart always moves to the next UTC midnight, so partitions after the
            // first line up on day boundaries.
            dayStart = nextPartitionStart(dayStart);
        } while (dayStart.isBefore(finish));

        context.reportStatus(() -> "Writing manifest");
        writeArchiveInfo(rootWriter, start, finish);
    }

    private void exportPartition(
            G5ApplicationId appGuid,
            ArchiveWriter rootWriter,
            Instant dayStart,
            Instant dayEnd,
            List<EventLogSelector> eventLogSources)
    {
        // The entry name comes from the UTC date of dayStart, so each day's partition gets a
        // different name.
        String entryName = String.format("%s.%s",
                dayStart.atOffset(ZoneOffset.UTC).format(DATE_FORMATTER),
                JSON_EXTENSION);
        rootWriter.writeBinary(entryName, true, (stream) ->
            eventLogService.exportRange(appGuid, stream, dayStart, dayEnd, eventLogSources)
        );
    }

    /**
     * Records the creation time and the exported range, together with the constant 1, as an
     * ArchiveMetadata object.
     */
    private void writeArchiveInfo(ArchiveWriter rootWriter, Instant exportStart, Instant exportEnd)
    {
        rootWriter.writeText("archive_info.json", true, (writer) ->
        {
            try
            {
                writer.write(objectMapper.writeValueAsString(
                        new ArchiveMetadata(
                                1,
                                Instant.now(),
                                exportStart,
                                exportEnd
                        )));
                writer.flush();
            }
            catch (Throwable thrown)
            {
                throw sneakyThrow(thrown);
            }
        });
    }

    /**
     * Builds one selector per source reference, in request order, through the resolver. A request
     * with no sources yields an empty list.
     */
    private List<EventLogSelector> collectEventLogSources(ApplicationRequest request)
    {
        List<EventLogSelector> eventLogSourcesList = new ArrayList<>(request.getEventLogSources().size());
        for(ApplicationRequest.SourceRef ref : request.getEventLogSources())
        {
            eventLogSourcesList.add(this.eventLogSourceResolver.createSelector(ref.getType(), ref.getValue()));
        }
        return eventLogSourcesList;
    }

    /**
     * An explicit from value is used when it is non-null and later than Instant.MIN. Otherwise the
     * time of the first event returned by a search of the log is used. If the log has no events,
     * the export fails with ArchiveUploadException. The search result is closed on every path.
     */
    private Instant resolveRangeStart(G5ApplicationId appGuid, ApplicationRequest options)
    {
        Instant start = options.getFrom();
        if (start != null && Instant.MIN.isBefore(start))
            return start;

        IEventLog eventLog = eventLogProvider.get(appGuid);
        try(IEventsSearchResult searchContextResult =
                eventLog.findExportData(null, new FindOptions(0, 1, false)))
        {
            if (searchContextResult.hasNext())
            {
                IEvent firstEvent = searchContextResult.next();
                return firstEvent.datetime();
            }
        }
        throw new ArchiveUploadException(IMessageList.Messages.eventlog_has_no_events());
    }

    /**
     * Follows the same rule as the start: the to value is used when it is non-null and later than
     * Instant.MIN, otherwise the current time.
     */
    private Instant resolveRangeEnd(ApplicationRequest options)
    {
        Instant end = options.getTo();
        if (end != null && Instant.MIN.isBefore(end))
            return end;

        return Instant.now();
    }

    /**
     * Returns UTC midnight of the following day; for example, both 10:00 and 00:00 map to 00:00 of
     * the next day.
     */
    private Instant nextPartitionStart(Instant timeStamp)
    {
        return timeStamp.atOffset(ZoneOffset.UTC)
                .toLocalDate()
                .plusDays(1)
                .atStartOfDay()
                .toInstant(ZoneOffset.UTC);
    }

    /**
     * Returns the last nanosecond of timeStamp's UTC day. For example, both 00:00 and 10:00 give
     * 23:59:59.999999999 of the same day, so no event falls into two partitions.
     */
    private Instant partitionEnd(Instant timeStamp)
    {
        return timeStamp.atOffset(ZoneOffset.UTC)
                .toLocalDate().atStartOfDay()
                .plusDays(1)
                .minusNanos(1)
                .toInstant(ZoneOffset.UTC);
    }

    // Rethrows a checked exception from a lambda whose interface does not declare it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The cast is erased, so the original throwable is rethrown unchanged, and the return type
        // only lets callers write "throw sneakyThrow(...)".
        throw (T) thrown;
    }
}
