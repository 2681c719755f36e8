package com.e1c.g5rt.ans.core.designtime.common;

import com.e1c.g5.datalayer.IG5DataLayer;
import com.e1c.g5rt.datalayer.database.IDatabaseConnectionsManager;
import com.e1c.g5rt.datalayer.database.StringDatabaseConnectionInfo;
import com.e1c.g5rt.utils.common.io.FileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import java8.util.function.Supplier;

/**
 * Stand-in: the server's analytics storage of an application database, kept as files in {@code analytics/} of the
 * database's data directory. The export writes them with their relative folders under the supplied root, and the
 * import replaces them by the files of such a folder.
 */
public final class AnalyticsStorage {
    static final String DIRECTORY = "analytics";

    private final Path directory;

    public AnalyticsStorage(IG5DataLayer dataLayer, IDatabaseConnectionsManager manager,
            StringDatabaseConnectionInfo db) {
        this.directory = manager.getDataDirectory(db).resolve(DIRECTORY);
    }

    public Exporter getExporter() {
        return (root, writer) -> {
            for (Path file : files(directory)) {
                writer.write(resolve(root.get(), directory.relativize(file.getParent())),
                        file.getFileName().toString(), out -> {
                            try {
                                Files.copy(file, out);
                            } catch (IOException e) {
                                throw new UncheckedIOException(e);
                            }
                        });
            }
        };
    }

    public Importer getImporter() {
        return dir -> {
            if (!Files.isDirectory(dir)) {
                return;
            }
            try {
                FileUtils.deleteDir(directory.toFile());
                Files.createDirectories(directory);
                for (Path file : files(dir)) {
                    Path copy = resolve(directory, dir.relativize(file));
                    Files.createDirectories(copy.getParent());
                    try (InputStream in = Files.newInputStream(file)) {
                        Files.copy(in, copy);
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        };
    }

    /** Resolves a relative path of any file system against {@code base}, name by name. */
    private static Path resolve(Path base, Path relative) {
        Path result = base;
        for (Path name : relative) {
            result = result.resolve(name.toString());
        }
        return result;
    }

    private static List<Path> files(Path dir) {
        if (!Files.isDirectory(dir)) {
            return List.of();
        }
        try (Stream<Path> paths = Files.walk(dir)) {
            return paths.filter(Files::isRegularFile).sorted().toList();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Exports the analytics files. */
    public interface Exporter {
        void doExport(Supplier<Path> root, IAnalyticsStorageExporterFileWriter writer);
    }

    /** Imports analytics files exported by an {@link Exporter}. */
    public interface Importer {
        /** @param dir the folder the export root stood for; it may lie in another file system, such as a zip */
        void doImport(Path dir);
    }
}
