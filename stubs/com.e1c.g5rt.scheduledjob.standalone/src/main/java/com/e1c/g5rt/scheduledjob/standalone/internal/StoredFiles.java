package com.e1c.g5rt.scheduledjob.standalone.internal;

import com.e1c.g5rt.scheduledjob.standalone.IStorageExporter;
import com.e1c.g5rt.utils.common.io.FileUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

/** Stand-in: copies the files of a stand-in storage to an export and back. */
public final class StoredFiles {
    /** The directory, in a database's data directory, holding scheduled-job results. */
    public static final String RESULTS_DIRECTORY = "scheduled-job-results";

    private StoredFiles() {
    }

    /** @return whether {@code dir} is missing or holds no file */
    public static boolean isEmpty(Path dir) {
        return files(dir).isEmpty();
    }

    /** Writes every file under {@code dir} to {@code folder} (with its relative folder) through the writer. */
    public static void export(Path dir, Path folder, IStorageExporter.IFileWriter writer) {
        for (Path file : files(dir)) {
            writer.out(resolve(folder, dir.relativize(file.getParent())), file.getFileName().toString(), out -> {
                try {
                    Files.copy(file, out);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            });
        }
    }

    /** Replaces the content of {@code target} by the files under {@code source}, when {@code source} exists. */
    public static void replace(Path source, Path target) throws IOException {
        if (!Files.isDirectory(source)) {
            return;
        }
        FileUtils.deleteDir(target.toFile());
        Files.createDirectories(target);
        for (Path file : files(source)) {
            Path copy = resolve(target, source.relativize(file));
            Files.createDirectories(copy.getParent());
            try (InputStream in = Files.newInputStream(file)) {
                Files.copy(in, copy);
            }
        }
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
}
