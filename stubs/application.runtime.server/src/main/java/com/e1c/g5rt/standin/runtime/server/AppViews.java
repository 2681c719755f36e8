package com.e1c.g5rt.standin.runtime.server;

import com.e1c.g5rt.appengine.application.server.rapi.reflection.ViewDataExporter;
import com.e1c.g5rt.appengine.application.server.rapi.reflection.ViewDataIndex;
import com.e1c.g5rt.appengine.application.server.rapi.reflection.ViewDataReader;
import com.e1c.g5rt.appengine.application.server.rapi.reflection.ViewDataSession;
import com.e1c.g5rt.appengine.application.server.rapi.reflection.ViewDataStream;
import com.e1c.g5rt.appengine.application.server.rapi.reflection.ViewDescriptor;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Stand-in: an application's view data in the engine. There is one view per metadata item, named by its id, whose
 * rows are kept as a JSON array in views/, plus the view {@value #CONTENT_VIEW} whose single row is the JSON of the
 * application's users, event log settings and analytics. An export writes each non-empty view as a JSON file, then a
 * catalog (view name to file name) and a summary (view name to row count), both JSON objects.
 */
final class AppViews implements ViewDataSession, ViewDataExporter {
    static final String CONTENT_VIEW = "::application";
    private static final TypeReference<Map<String, String>> CATALOG = new TypeReference<>() { };

    private final AppData app;
    private final Map<String, String> catalog = new LinkedHashMap<>();
    private final Map<String, Long> summary = new LinkedHashMap<>();

    AppViews(AppData app) {
        this.app = app;
    }

    private Path file(ViewDescriptor view) {
        return app.dir("views").resolve(FileTree.encode(view.getName()));
    }

    private List<String[]> rows(ViewDescriptor view) {
        try {
            if (CONTENT_VIEW.equals(view.getName())) {
                return List.<String[]>of(new String[] {AppData.JSON.writeValueAsString(app.read(s -> s.content))});
            }
            Path file = file(view);
            return Files.exists(file) ? Arrays.asList(AppData.JSON.readValue(file.toFile(), String[][].class))
                    : List.of();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public List<ViewDescriptor> getViews() {
        List<ViewDescriptor> views = new ArrayList<>();
        views.add(new ViewDescriptor(CONTENT_VIEW));
        app.metadataIds().forEach(id -> views.add(new ViewDescriptor(id)));
        return views;
    }

    @Override
    public List<ViewDescriptor> listViews() {
        return getViews();
    }

    @Override
    public ViewDataExporter getExporter() {
        return this;
    }

    @Override
    public ViewDataStream openView(ViewDescriptor view) {
        Iterator<String[]> rows = rows(view).iterator();
        return new ViewDataStream() {
            @Override
            public boolean hasNext() {
                return rows.hasNext();
            }

            @Override
            public String[] next() {
                return rows.next();
            }

            @Override
            public void close() {
            }
        };
    }

    @Override
    public String getCatalogFileName() {
        return "catalog.json";
    }

    @Override
    public String getSummaryFileName() {
        return "summary.json";
    }

    @Override
    public String getFirstFileName() {
        return getCatalogFileName();
    }

    @Override
    public String getSecondFileName() {
        return getSummaryFileName();
    }

    @Override
    public String getFileName(ViewDescriptor view) {
        return catalog.computeIfAbsent(view.getName(), name -> "view" + (catalog.size() + 1) + ".json");
    }

    @Override
    public void writeView(ViewDescriptor view, ViewDataStream rows, OutputStream out) throws IOException {
        getFileName(view);
        long count = 0;
        try (JsonGenerator json = AppData.JSON.createGenerator(out)) {
            json.writeStartArray();
            while (rows.hasNext()) {
                String[] row = rows.next();
                json.writeArray(row, 0, row.length);
                count++;
            }
            json.writeEndArray();
        }
        summary.put(view.getName(), count);
    }

    @Override
    public void writeCatalog(OutputStream out) throws IOException {
        Map<String, String> written = catalog.entrySet().stream().filter(e -> summary.containsKey(e.getKey()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (a, b) -> a, LinkedHashMap::new));
        AppData.JSON.writeValue(out, written);
    }

    @Override
    public void writeSummary(OutputStream out) throws IOException {
        AppData.JSON.writeValue(out, summary);
    }

    @Override
    public ViewDataIndex readIndex(InputStream first, InputStream second) {
        Map<String, String> files;
        try {
            files = AppData.JSON.readValue(first, CATALOG);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new ViewDataIndex() {
            @Override
            public String getFileName(ViewDescriptor view) {
                return files.get(view.getName());
            }

            @Override
            public Iterator<String[]> readView(ViewDescriptor view, InputStream in) {
                try {
                    return Arrays.asList(AppData.JSON.readValue(in, String[][].class)).iterator();
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        };
    }

    /** Legacy database files are not supported by the stand-in engine. */
    @Override
    public ViewDataReader openReader(Path databaseFile) {
        throw new UnsupportedOperationException("The stand-in engine cannot read legacy view databases");
    }

    @Override
    public void saveView(ViewDescriptor view, Iterator<String[]> rows) {
        List<String[]> all = new ArrayList<>();
        rows.forEachRemaining(all::add);
        try {
            if (CONTENT_VIEW.equals(view.getName())) {
                if (!all.isEmpty()) {
                    EngineState.Content content = AppData.JSON.readValue(all.get(0)[0], EngineState.Content.class);
                    app.update(s -> s.content = content);
                }
                return;
            }
            FileTree.write(file(view), AppData.JSON.writeValueAsBytes(all));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void close() {
    }
}
