package com.e1c.chassis.gears.io;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** File helpers. */
public final class FileUtil {
    private FileUtil() {
    }

    /**
     * Deletes a file or a directory tree; a missing path is left as is.
     *
     * @param path the file or directory
     * @param attempts how many times to try, at least once
     * @param retryDelay the pause between tries
     * @throws IOException the last failure when every try failed
     */
    public static void delete(Path path, int attempts, Duration retryDelay) throws IOException {
        for (int attempt = 1;; attempt++) {
            try {
                deleteTree(path);
                return;
            } catch (IOException e) {
                if (attempt >= attempts) {
                    throw e;
                }
            }
            try {
                Thread.sleep(retryDelay.toMillis());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("Interrupted while deleting " + path);
            }
        }
    }

    private static void deleteTree(Path path) throws IOException {
        if (Files.notExists(path)) {
            return;
        }
        List<Path> paths;
        try (Stream<Path> walk = Files.walk(path)) {
            paths = walk.sorted(Comparator.reverseOrder()).collect(Collectors.toList());
        }
        for (Path p : paths) {
            Files.deleteIfExists(p);
        }
    }
}
