package com.e1c.g5rt.utils.common.io;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

/** File helpers. */
public final class FileUtils {
    private FileUtils() {
    }

    /**
     * Deletes a directory tree; a missing directory is left as is.
     *
     * @param dir the directory, not null
     * @return whether something was deleted
     * @throws UncheckedIOException if deletion fails
     */
    public static boolean deleteDir(File dir) {
        Path root = dir.toPath();
        if (!Files.exists(root)) {
            return false;
        }
        try (Stream<Path> paths = Files.walk(root)) {
            for (Path p : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
                Files.deleteIfExists(p);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return true;
    }
}
