package com.e1c.g5rt.standin.eventlog;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.threeten.bp.Instant;
import org.threeten.bp.LocalDate;
import org.threeten.bp.ZoneOffset;
import org.threeten.bp.format.DateTimeFormatter;

import com.e1c.g5rt.eventlog.clientapi.EventImportance;
import com.e1c.g5rt.eventlog.clientapi.EventType;
import com.e1c.g5rt.eventlog.clientapi.FindOptions;
import com.e1c.g5rt.eventlog.clientapi.IEvent;
import com.e1c.g5rt.eventlog.clientapi.IEventLog;
import com.e1c.g5rt.eventlog.clientapi.IEventsSearchResult;
import com.e1c.g5rt.eventlog.clientapi.ShrinkSettings;
import com.e1c.g5rt.eventlog.clientapi.filters.IEventsFilterExpression;
import com.e1c.g5rt.server.service.eventlog.EventLogEntry;
import com.e1c.g5rt.server.service.eventlog.EventLogSource;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Stand-in: one application's event log, kept as one file per UTC day ({@code yyyyMMdd.jsonl}, one JSON event per
 * line) in its own directory.
 */
final class ApplicationEventLog implements IEventLog {
    static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String SUFFIX = ".jsonl";
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd");
    private static final long MEGABYTE = 1024L * 1024L;

    private final Path dir;

    ApplicationEventLog(Path dir) {
        this.dir = dir;
    }

    @Override
    public synchronized IEvent write(EventImportance importance, EventType type, String name,
            Map<String, Object> properties) {
        StoredEvent event = new StoredEvent(UUID.randomUUID().toString(), importance, Instant.now().toString(), name,
            type, new LinkedHashMap<>(properties));
        try {
            Files.createDirectories(dir);
            Files.writeString(dir.resolve(partitionKey(event)), line(event) + "\n", StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return event;
    }

    @Override
    public IEventsSearchResult find(IEventsFilterExpression filter, FindOptions options) {
        List<StoredEvent> events = select(filter == null ? e -> true : filter::matches);
        if (options.isDescending()) {
            events = new ArrayList<>(events);
            java.util.Collections.reverse(events);
        }
        Stream<StoredEvent> page = events.stream().skip(Math.max(0, options.getOffset()));
        if (options.getLimit() >= 0) {
            page = page.limit(options.getLimit());
        }
        Iterator<StoredEvent> iterator = page.collect(Collectors.toList()).iterator();
        return new IEventsSearchResult() {
            @Override
            public boolean hasNext() {
                return iterator.hasNext();
            }

            @Override
            public IEvent next() {
                return iterator.next();
            }

            @Override
            public void close() {
            }
        };
    }

    @Override
    public IEventsSearchResult findExportData(IEventsFilterExpression filter, FindOptions options) {
        return find(filter, options);
    }

    @Override
    public synchronized void shrink(ShrinkSettings settings) {
        List<StoredEvent> events = load();
        Instant now = Instant.now();
        Set<String> removed = new HashSet<>();
        for (EventLogEntry entry : settings.getEntries()) {
            List<StoredEvent> ruled = events.stream()
                .filter(e -> entry.getImportance() == null || entry.getImportance() == e.importance())
                .collect(Collectors.toList());
            if (entry.getRetentionPeriod() != null) {
                Instant cutoff = now.minusSeconds(entry.getRetentionPeriod() * 86_400L);
                ruled.stream().filter(e -> e.datetime().isBefore(cutoff)).forEach(e -> removed.add(e.id()));
            }
            if (entry.getRetentionSize() != null) {
                long budget = entry.getRetentionSize() * MEGABYTE;
                for (int i = ruled.size() - 1; i >= 0; i--) {
                    budget -= line(ruled.get(i)).length() + 1;
                    if (budget < 0) {
                        removed.add(ruled.get(i).id());
                    }
                }
            }
        }
        if (!removed.isEmpty()) {
            rewrite(events.stream().filter(e -> !removed.contains(e.id())).collect(Collectors.toList()));
        }
    }

    @Override
    public synchronized void trim(LocalDate olderThan) {
        Instant cutoff = olderThan.atStartOfDay().toInstant(ZoneOffset.UTC);
        rewrite(load().stream().filter(e -> !e.datetime().isBefore(cutoff)).collect(Collectors.toList()));
    }

    /** @return the events passing the test, earliest first */
    synchronized List<StoredEvent> select(Predicate<? super StoredEvent> test) {
        return load().stream().filter(test).collect(Collectors.toList());
    }

    synchronized int exportPartitions(Consumer<EventLogSource> consumer) {
        List<Path> files = partitions();
        for (Path file : files) {
            consumer.accept(new EventLogSource() {
                @Override
                public String getKey() {
                    return file.getFileName().toString();
                }

                @Override
                public Path getFile() {
                    return file;
                }
            });
        }
        return files.size();
    }

    /** Adds the events of the file (a JSON array, or one JSON event per line) whose ids are new. */
    synchronized void importFile(Path file) {
        try {
            String text = Files.readString(file, StandardCharsets.UTF_8).strip();
            Collection<StoredEvent> read = text.startsWith("[")
                ? MAPPER.readValue(text, new TypeReference<List<StoredEvent>>() {
                })
                : parseLines(text.lines());
            List<StoredEvent> events = load();
            Set<String> ids = events.stream().map(StoredEvent::id).collect(Collectors.toSet());
            read.stream().filter(e -> ids.add(e.id())).forEach(events::add);
            rewrite(events);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private List<Path> partitions() {
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        try (Stream<Path> files = Files.list(dir)) {
            return files.filter(f -> f.getFileName().toString().endsWith(SUFFIX)).sorted()
                .collect(Collectors.toList());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private List<StoredEvent> load() {
        List<StoredEvent> events = new ArrayList<>();
        try {
            for (Path file : partitions()) {
                events.addAll(parseLines(Files.readAllLines(file, StandardCharsets.UTF_8).stream()));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        events.sort(Comparator.comparing(StoredEvent::datetime));
        return events;
    }

    private static List<StoredEvent> parseLines(Stream<String> lines) throws IOException {
        List<StoredEvent> events = new ArrayList<>();
        for (String l : (Iterable<String>) lines.filter(s -> !s.isBlank())::iterator) {
            events.add(MAPPER.readValue(l, StoredEvent.class));
        }
        return events;
    }

    private void rewrite(List<StoredEvent> events) {
        Map<String, StringBuilder> byPartition = new TreeMap<>();
        events.stream().sorted(Comparator.comparing(StoredEvent::datetime))
            .forEach(e -> byPartition.computeIfAbsent(partitionKey(e), k -> new StringBuilder()).append(line(e))
                .append('\n'));
        try {
            Files.createDirectories(dir);
            for (Path old : partitions()) {
                if (!byPartition.containsKey(old.getFileName().toString())) {
                    Files.delete(old);
                }
            }
            for (Map.Entry<String, StringBuilder> p : byPartition.entrySet()) {
                Path tmp = dir.resolve(p.getKey() + ".tmp");
                Files.writeString(tmp, p.getValue(), StandardCharsets.UTF_8);
                Files.move(tmp, dir.resolve(p.getKey()), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String partitionKey(StoredEvent event) {
        return event.datetime().atOffset(ZoneOffset.UTC).format(DAY) + SUFFIX;
    }

    private static String line(StoredEvent event) {
        try {
            return MAPPER.writeValueAsString(event);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
