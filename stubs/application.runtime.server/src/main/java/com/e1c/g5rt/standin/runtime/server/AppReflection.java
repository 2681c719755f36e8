package com.e1c.g5rt.standin.runtime.server;

import com.e1c.g5.runtime.core.appreflection.runtime.espi.MetadataEntry;
import com.e1c.g5.runtime.core.appreflection.runtime.espi.MetadataItem;
import com.e1c.g5.runtime.core.appreflection.runtime.espi.MetadataReader;
import com.e1c.g5.runtime.core.designtime.espi.SourceFile;
import com.e1c.g5.runtime.core.prjsource.common.espi.ProjectSourceReader;
import com.e1c.g5rt.appengine.application.server.rapi.reflection.ArchiveDescriptor;
import com.e1c.g5rt.appengine.application.server.rapi.reflection.BinaryDataSession;
import com.e1c.g5rt.appengine.application.server.rapi.reflection.ReflectionDatabase;
import com.e1c.g5rt.appengine.application.server.rapi.reflection.ReflectionSession;
import com.e1c.g5rt.appengine.application.server.rapi.reflection.SessionConfig;
import com.e1c.g5rt.appengine.application.server.rapi.reflection.ViewDataSession;
import com.e1c.g5rt.appengine.core.variant.shared.application.ArchiveFormat;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Stand-in: reflection over one application's database in the engine, for reading it and for filling it. */
final class AppReflection implements ReflectionDatabase, ReflectionSession {
    private final AppData app;

    AppReflection(AppData app) {
        this.app = app;
    }

    @Override
    public ArchiveDescriptor getArchiveDescriptor() {
        return app.read(s -> new ArchiveDescriptor(ArchiveFormat.of((int) s.format), s.lastProjectInfo()));
    }

    @Override
    public ViewDataSession openViewData() {
        return new AppViews(app);
    }

    @Override
    public MetadataReader openMetadata() {
        Iterator<String> ids = app.metadataIds().iterator();
        return new MetadataReader() {
            @Override
            public List<MetadataItem> read(int maxCount) {
                List<MetadataItem> batch = new ArrayList<>();
                while (ids.hasNext() && batch.size() < maxCount) {
                    String id = ids.next();
                    batch.add(new MetadataEntry(id, app.metadata(id)));
                }
                return batch.isEmpty() ? null : batch;
            }

            @Override
            public void close() {
            }
        };
    }

    @Override
    public ProjectSourceReader openProjectSources() {
        Path src = app.dir("src");
        Iterator<String> files = FileTree.files(src).iterator();
        return new ProjectSourceReader() {
            @Override
            public List<SourceFile> read(int maxCount) {
                List<SourceFile> batch = new ArrayList<>();
                while (files.hasNext() && batch.size() < maxCount) {
                    Path file = src.resolve(files.next());
                    batch.add(new SourceFile(src.relativize(file).toString(), () -> open(file), size(file)));
                }
                return batch;
            }

            @Override
            public void close() {
            }
        };
    }

    private static InputStream open(Path file) {
        try {
            return Files.newInputStream(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static long size(Path file) {
        try {
            return Files.size(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public BinaryDataSession openBinaryData() {
        return new AppBlobs(app);
    }

    @Override
    public ReflectionSession openSession() {
        return this;
    }

    @Override
    public void setSessionConfig(SessionConfig config) {
        app.update(s -> s.lastProjectInfo(config.getLastProjectInfo()));
    }

    @Override
    public void addSourceFiles(List<SourceFile> files) {
        for (SourceFile file : files) {
            try (InputStream in = file.openStream()) {
                FileTree.write(FileTree.inside(app.dir("src"), file.getPath()), in.readAllBytes());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    @Override
    public void addMetadata(List<MetadataEntry> entries) {
        entries.forEach(e -> app.putMetadata(e.getId(), e.getContent()));
    }

    @Override
    public void restructure() {
        app.restructure();
    }
}
