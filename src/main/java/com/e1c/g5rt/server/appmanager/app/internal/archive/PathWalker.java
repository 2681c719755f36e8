/*
 * Produces a path and, for directories, all descendants in depth-first pre-order. Each directory's
 * children are sorted by Path order, so the sequence is deterministic.
 */
package com.e1c.g5rt.server.appmanager.app.internal.archive;

import com.e1c.annotations.Nonnull;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class PathWalker {

	private PathWalker() {

	}

	@Nonnull
	public static Stream<Path> walk(Path entry) {
		return Files.isDirectory(entry) ? walkRecursive(entry) : Stream.of(entry);
	}

	@Nonnull
	private static Stream<Path> walkRecursive(Path entry) {
		return Stream.concat(
				Stream.of(entry),
				listSorted(entry).stream().flatMap(PathWalker::walk));
	}

	@Nonnull
	private static List<Path> listSorted(Path entry) {
		// Files.list holds an open directory handle, so the stream is closed here once the
		// children are collected. Deeper levels are listed only as the returned stream is
		// consumed.
		try (Stream<Path> stream = Files.list(entry)) {
			return stream.sorted(Path::compareTo).collect(Collectors.toList());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

}
