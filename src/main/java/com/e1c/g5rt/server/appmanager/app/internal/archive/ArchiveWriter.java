/*
 * Writes a ZIP archive entry by entry, with content supplied by text or binary callbacks and
 * compression chosen per entry. Each write resolves the entry path and calls startEntry.
 * startEntry emits a directory entry for the parent the first time that parent is seen, opens the
 * file entry and sets the deflater level. The callback then writes through a guarded wrapper, and
 * the entry is closed in a finally block. The wrappers stop callbacks from closing the shared zip
 * stream, and close ends the whole archive. Calls must not overlap, since every entry goes through
 * one stream.
 */
package com.e1c.g5rt.server.appmanager.app.internal.archive;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.e1c.g5rt.server.appmanager.archive.ArchiveExtractor;

import net.jcip.annotations.NotThreadSafe;

@NotThreadSafe
final class ArchiveWriter implements Closeable {

	private static final String ALREADY_CLOSED_MESSAGE = "Already closed"; //$NON-NLS-1$

	/**
	 * Empty relative root, so resolve returns the given path as a relative path and entry names
	 * get no leading directory.
	 */
	private final Path root = Path.of(""); //$NON-NLS-1$
	private final ZipOutputStream zipStream;
	/**
	 * Parent directory strings already emitted, so each directory entry is written once. Only the
	 * immediate parent is recorded: for a/b/c.txt only "a/b/" is emitted.
	 */
	private final Set<String> writtenDirectories = new HashSet<>();

	ArchiveWriter(Path archivePath, ArchiveExtractor archiveFactory) {
		this.zipStream = archiveFactory.zipOutputStream(archivePath);
	}

	ArchiveWriter(OutputStream archive, ArchiveExtractor archiveFactory) {
		this.zipStream = archiveFactory.zipOutputStream(archive);
	}

	Path resolve(String path) {
		return root.resolve(path);
	}

	Path getRoot() {
		return root;
	}

	void writeText(String path, boolean compress, TextEntryWriter writer) {
		writeTextEntry(root.resolve(path), compress, writer);
	}

	public void writeBinary(String path, boolean compress, BinaryEntryWriter writer) {
		writeBinaryEntry(resolve(path), compress, writer);
	}

	/**
	 * Resolves against the given directory instead of the root, for callers that already hold a
	 * directory Path.
	 */
	public void writeBinaryAt(Path dir, String path, boolean compress, BinaryEntryWriter writer) {
		writeBinaryEntry(dir.resolve(path), compress, writer);
	}

	void copyFile(Path file, Path destination, boolean compress) {
		// Files.copy streams the file's bytes straight into the entry.
		writeBinaryEntry(destination, compress, (OutputStream out) -> Files.copy(file, out));
	}

	private void writeTextEntry(Path destination, boolean compress, TextEntryWriter writer) {
		try {
			startEntry(destination, compress);
			try {
				// GuardedWriter makes a callback's close only mark the wrapper closed, leaving the
				// zip stream open for later entries.
				writer.write(new GuardedWriter(new OutputStreamWriter(zipStream, StandardCharsets.UTF_8)));
			} finally {
				// closeEntry runs even if the callback throws, so no entry is left open. An
				// IOException from either step surfaces as UncheckedIOException.
				zipStream.closeEntry();
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private void writeBinaryEntry(Path destination, boolean compress, BinaryEntryWriter writer) {
		try {
			startEntry(destination, compress);
			try {
				writer.write(new GuardedOutputStream(zipStream));
			} finally {
				zipStream.closeEntry();
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private void startEntry(Path destination, boolean compress) throws IOException {
		if (destination.getParent() != null) {
			if (!writtenDirectories.contains(destination.getParent().toString())) {
				// Zip names need forward slashes and a trailing "/" for directories, so a parent
				// of logs\day1 becomes the entry "logs/day1/".
				ZipEntry directoryEntry = new ZipEntry(destination.getParent().toString().replace("\\", "/") + "/"); //$NON-NLS-1$//$NON-NLS-2$//$NON-NLS-3$
				zipStream.putNextEntry(directoryEntry);
				zipStream.closeEntry();
				writtenDirectories.add(destination.getParent().toString());
			}
		}
		ZipEntry zipEntry = new ZipEntry(destination.toString().replace("\\", "/")); //$NON-NLS-1$//$NON-NLS-2$
		zipStream.putNextEntry(zipEntry);
		// Set after putNextEntry, so it governs this entry's data: true picks BEST_COMPRESSION,
		// false NO_COMPRESSION.
		zipStream.setLevel(compress ? Deflater.BEST_COMPRESSION : Deflater.NO_COMPRESSION);
	}

	@Override
	public void close() {
		try {
			zipStream.close();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Callback for a text entry; unlike BinaryEntryWriter, it cannot throw checked exceptions.
	 */
	interface TextEntryWriter {

		void write(Writer out);

	}

	interface BinaryEntryWriter {

		void write(OutputStream out) throws IOException;

	}

	/**
	 * Forwards every call to the wrapped writer until close. After that, each write, append and
	 * flush throws IOException. close only sets the flag, so the zip stream beneath stays open.
	 */
	private static class GuardedWriter extends Writer {

		private final Writer impl;

		private boolean closed;

		GuardedWriter(Writer impl) {
			this.impl = impl;
			this.closed = false;
		}

		@Override
		public void write(int c) throws IOException {
			if (closed) {
				// Closing the stream does not close the underlying output stream,
				// so writes after closing are rejected explicitly.
				throw new IOException(ALREADY_CLOSED_MESSAGE);
			}
			impl.write(c);
		}

		@Override
		public void write(char[] cbuf) throws IOException {
			if (closed) {
				throw new IOException(ALREADY_CLOSED_MESSAGE);
			}
			impl.write(cbuf);
		}

		@Override
		public void write(char[] cbuf, int off, int len) throws IOException {
			if (closed) {
				throw new IOException(ALREADY_CLOSED_MESSAGE);
			}
			impl.write(cbuf, off, len);
		}

		@Override
		public void write(String str) throws IOException {
			if (closed) {
				throw new IOException(ALREADY_CLOSED_MESSAGE);
			}
			impl.write(str);
		}

		@Override
		public void write(String str, int off, int len) throws IOException {
			if (closed) {
				throw new IOException(ALREADY_CLOSED_MESSAGE);
			}
			impl.write(str, off, len);
		}

		@Override
		public Writer append(CharSequence csq) throws IOException {
			if (closed) {
				throw new IOException(ALREADY_CLOSED_MESSAGE);
			}
			return impl.append(csq);
		}

		@Override
		public Writer append(CharSequence csq, int start, int end) throws IOException {
			if (closed) {
				throw new IOException(ALREADY_CLOSED_MESSAGE);
			}
			return impl.append(csq, start, end);
		}

		@Override
		public Writer append(char c) throws IOException {
			if (closed) {
				throw new IOException(ALREADY_CLOSED_MESSAGE);
			}
			return impl.append(c);
		}

		@Override
		public void flush() throws IOException {
			if (closed) {
				throw new IOException(ALREADY_CLOSED_MESSAGE);
			}
			impl.flush();
		}

		@Override
		public void close() {
			closed = true;
		}
	}

	/**
	 * Byte-stream counterpart of GuardedWriter: close only sets the flag, and later writes or
	 * flushes throw IOException.
	 */
	private static class GuardedOutputStream extends OutputStream {

		private final OutputStream impl;
		private boolean closed;

		GuardedOutputStream(OutputStream impl) {
			this.impl = impl;
			this.closed = false;
		}

		@Override
		public void write(int b) throws IOException {
			if (closed) {
				// Closing the stream does not close the underlying output stream,
				// so writes after closing are rejected explicitly.
				throw new IOException(ALREADY_CLOSED_MESSAGE);
			}
			impl.write(b);
		}

		@Override
		public void write(byte[] b) throws IOException {
			if (closed) {
				throw new IOException(ALREADY_CLOSED_MESSAGE);
			}
			impl.write(b);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			if (closed) {
				throw new IOException(ALREADY_CLOSED_MESSAGE);
			}
			impl.write(b, off, len);
		}

		@Override
		public void flush() throws IOException {
			if (closed) {
				throw new IOException(ALREADY_CLOSED_MESSAGE);
			}
			impl.flush();
		}

		@Override
		public void close() {
			closed = true;
		}
	}

}
