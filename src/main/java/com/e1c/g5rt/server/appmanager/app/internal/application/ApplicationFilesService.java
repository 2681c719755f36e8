/*
 * Keeps an application's files on disk and in temporary storage: safepoint archives in its backup
 * directory, database directories taken from connection strings, exports into temporary storage,
 * and application source archives. Creating a safepoint first clears the backup directory and then
 * exports archives into it. Restoring or looking up a safepoint lists a directory and accepts
 * exactly one archive, rejecting zero or several. The database methods strip a fixed JDBC prefix
 * and work on the parent directory of the path that remains. I/O failures are rethrown as
 * UncheckedIOException, and archive failures as the API's own exception types.
 */
package com.e1c.g5rt.server.appmanager.app.internal.application;

import static com.google.common.base.Preconditions.checkArgument;
import static java.util.function.Predicate.not;
import static java.util.stream.Collectors.joining;

import com.e1c.annotations.Nonnull;
import com.e1c.chassis.app.instance.api.IInstance;
import com.e1c.chassis.gears.io.FileUtil;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSettings;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSourcePersistent;
import com.e1c.g5rt.app.manager.domain.application.ApplicationsInstance;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.server.appmanager.app.api.application.ArchiveExtractionException;
import com.e1c.g5rt.server.appmanager.app.api.application.ArchiveUploadException;
import com.e1c.g5rt.server.appmanager.app.api.application.IApplicationFilesService;
import com.e1c.g5rt.server.appmanager.app.api.application.InvalidApplicationSourceException;
import com.e1c.g5rt.server.appmanager.app.api.application.SafepointException;
import com.e1c.g5rt.server.appmanager.app.internal.IMessageList;
import static com.e1c.g5rt.server.appmanager.app.internal.IMessageList.Messages;
import com.e1c.g5rt.server.operations.OperationContext;
import com.e1c.g5rt.tempstorage.app.api.ITempStorage;
import com.e1c.g5rt.tempstorage.app.api.TempFileToken;
import com.e1c.g5rt.tempstorage.app.api.TempFileTokenRequest;
import com.e1c.g5rt.server.appmanager.archive.ArchiveException;
import com.e1c.g5rt.server.appmanager.archive.ArchiveExtractor;
import com.e1c.g5rt.server.appmanager.app.internal.archive.ApplicationArchiveDescriptor;
import com.e1c.g5rt.server.appmanager.app.internal.archive.ApplicationArchiveManager;
import com.e1c.g5rt.server.appmanager.app.internal.archive.ArchiveDescriptor;
import com.e1c.g5rt.server.appmanager.app.internal.archive.ArchiveFilter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("AppManager.ApplicationFilesService")
public class ApplicationFilesService implements IApplicationFilesService {

	/**
	 * Stripped from connection strings by the database directory methods; the rest is read as a
	 * file path whose parent is the database directory.
	 */
	private static final String JDBC_URL_PREFIX = "jdbc:dbeng8:";

	private final Logger logger = LoggerFactory.getLogger(getClass());
	private final ITempStorage tempStorage;
	/**
	 * Used only for its file extension when naming exported archives.
	 */
	private final ArchiveExtractor archiveNameProvider;
	private final ApplicationArchiveManager applicationArchiver;
	private final ApplicationsInstance applicationsInstance;
	private final ApplicationSourceStorage applicationSourceStorage;

	@Autowired
	ApplicationFilesService(IInstance instance, ITempStorage tempStorage, ArchiveExtractor archiveNameProvider,
			ApplicationArchiveManager applicationArchiver) {
		this.tempStorage = tempStorage;
		this.archiveNameProvider = archiveNameProvider;
		this.applicationArchiver = applicationArchiver;
		// Every backup and source directory path used below is resolved through this object, which
		// is built from the instance data directory.
		this.applicationsInstance = new ApplicationsInstance(instance.getDataDirectory());
		this.applicationSourceStorage = new ApplicationSourceStorage(tempStorage);
	}

	/**
	 * Deletes the backup directory before exporting, so archives from earlier safepoints don't sit
	 * beside the new ones; restore and lookup later reject a directory that holds more than one
	 * archive.
	 */
	public @Nonnull ApplicationArchiveDescriptor createSafepoint(ApplicationSettings settings, OperationContext opCtx) {
		G5ApplicationId applicationId = settings.applicationId();
		Path directory = applicationsInstance.getApplicationBackupsDir(applicationId);
		logger.info("Delete directory before creating safepoint = {}", directory.toAbsolutePath());
		try {
			FileUtil.delete(directory,
					3,
					Duration.ofMillis(10L));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		ArchiveFilter filter = ArchiveFilter.withDefaultType().withAlternateType();
		return applicationArchiver.exportToFolder(settings, opCtx, directory, filter);
	}

	@Override
	public void restoreSafepoint(Path safepointPath, ApplicationSettings settings, OperationContext opCtx) {
		// Fails first with SafepointException if the application's own backup directory is missing
		// or does not hold exactly one .zip.
		requireSingleSafepoint(settings.applicationId());
		try {
			// The given safepoint path is listed and must also hold exactly one .zip, and that
			// file is what gets imported.
			applicationArchiver.importFolder(findSafepointArchive(settings.applicationId(), safepointPath), settings, opCtx);
		} catch (ArchiveException ex) {
			// Keeps the archive error message and cause but exposes them as the API's extraction
			// exception.
			throw new ArchiveExtractionException(ex.getErrorMessage(), ex.getCause());
		}
	}

	@Override
	public void checkSafepointExists(G5ApplicationId applicationId, String safepointId) {
		// Throws SafepointException if the backup directory itself is missing, before the file
		// check runs.
		Path backupDirectory = getBackupDirectory(applicationId);
		// The descriptor builds the expected archive path from the id, so this checks one exact
		// file instead of listing the directory.
		Path targetFile = ApplicationArchiveDescriptor.fromFileId(applicationId, backupDirectory, safepointId)
				.archivePath();
		if (!Files.exists(targetFile)) {
			throw new SafepointException(
					() -> Messages.safepointWithIdNotFound(safepointId, applicationId, backupDirectory));
		}
	}

	@Override
	public void requireSingleSafepoint(G5ApplicationId applicationId) {
		Path backupDirectory = getBackupDirectory(applicationId);
		// Only entries whose path ends in .zip are counted. For example, a.zip plus notes.txt
		// passes, while a.zip plus b.zip fails as multiple safepoints.
		try (Stream<Path> files = Files.list(backupDirectory)) {
			List<Path> archives = files
					.filter(file -> file.toString().endsWith(".zip"))
					.collect(Collectors.toList());
			checkSafepointCount(applicationId, backupDirectory, archives);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public @Nonnull Optional<String> findSafepointPath(G5ApplicationId applicationId) {
		Optional<Path> optionalBackupDirectory = getBackupDirectoryIfExists(applicationId);
		if (optionalBackupDirectory.isEmpty()) {
			return Optional.empty();
		}

		Path backupDirectory = optionalBackupDirectory.get();
		try (Stream<Path> files = Files.list(backupDirectory)) {
			// Candidates are entries that are not directories and that
			// ApplicationArchiveDescriptor.fromPath recognises. Unrecognised files are dropped
			// rather than counted, so a stray file causes no multiple-safepoints error.
			List<ApplicationArchiveDescriptor> archives = files
					.filter(not(Files::isDirectory))
					.map(ApplicationArchiveDescriptor::fromPath)
					.filter(Optional::isPresent)
					.map(Optional::get)
					.collect(Collectors.toList());
			if (archives.isEmpty()) {
				return Optional.empty();
			} else if (archives.size() > 1) {
				String filenames = archives.stream().map(ArchiveDescriptor::getFileName).collect(joining(", "));
				throw new SafepointException(() -> Messages.multipleSafepointsFound(backupDirectory,
						applicationId, filenames));
			}

			ApplicationArchiveDescriptor descriptor = archives.get(0);
			// The only archive found must name this application in its descriptor; an archive of
			// another application is an error, not an empty result.
			if (!descriptor.getApplicationId().equals(applicationId)) {
				throw new SafepointException(() -> Messages.safepointOfWrongApp(backupDirectory,
						applicationId, descriptor.getApplicationId(), descriptor.getFileName()));
			}

			// Returns the descriptor's id, not a file path.
			return Optional.of(descriptor.getId());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public boolean isDatabaseDirectoryEmpty(String databaseConnectionString) {
		// Guava's checkArgument throws IllegalArgumentException if the prefix is missing.
		checkArgument(databaseConnectionString.startsWith(JDBC_URL_PREFIX),
				"connection string must begin with " + JDBC_URL_PREFIX);
		// Example: "jdbc:dbeng8:/data/db/app.db" becomes "/data/db/app.db", whose parent
		// "/data/db" is the directory that is checked.
		Path path = Path.of(databaseConnectionString.substring(JDBC_URL_PREFIX.length())).getParent();
		// A missing directory counts as empty; a regular file at that path counts as not empty.
		if (!Files.exists(path)) {
			return true;
		} else if (!Files.isDirectory(path)) {
			return false;
		}
		try (Stream<Path> files = Files.list(path)) {
			// Looking only for a first entry avoids walking the whole listing.
			return !files.iterator().hasNext();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public void deleteDatabaseDirectory(String databaseConnectionString) throws IOException {
		checkArgument(databaseConnectionString.startsWith(JDBC_URL_PREFIX),
				"connection string must begin with " + JDBC_URL_PREFIX);
		Path path = Path.of(databaseConnectionString.substring(JDBC_URL_PREFIX.length())).getParent();
		// A missing path or a non-directory path is a logged no-op. An IOException thrown while
		// deleting goes to the caller through the method's throws clause.
		if (!Files.isDirectory(path)) {
			logger.debug("Cannot delete database directory {} because it does not exist or is not a directory", path);
			return;
		}
		FileUtil.delete(path,
				3,
				Duration.ofMillis(10L));
	}

	/**
	 * Asks for a token named "<publicationUri>.<extension>" with the largest Duration lifetime
	 * that can be expressed in milliseconds, writes the filtered export into that token's write
	 * stream, and returns the token.
	 */
	public @Nonnull TempFileToken exportApplicationToTempStorage(ApplicationSettings settings, OperationContext opCtx,
			ArchiveFilter filter) {
		opCtx.reportStatus(() -> "Generation a temporary storage token.");
		TempFileTokenRequest tempFileTokenRequest = TempFileTokenRequest.builder()
				.setFileName(settings.publicationUri() + "." + archiveNameProvider.getFileExtension())
				.setTokenLifetime(Duration.ofMillis(Long.MAX_VALUE))
				.build();
		TempFileToken tempToken = tempStorage.requestToken(tempFileTokenRequest);

		// Try-with-resources closes the stream before the token is returned.
		try (OutputStream stream = tempStorage.getWriteStream(tempToken)) {
			opCtx.reportStatus(() -> "Exporting the application into the temporary storage.");
			applicationArchiver.exportToStream(settings, opCtx, stream, filter);
		} catch (IOException e) {
			// Failures from opening, writing or closing the stream all become
			// ArchiveUploadException.
			throw new ArchiveUploadException(e);
		}

		return tempToken;
	}

	@Override
	public @Nonnull TempFileToken exportConfigurationToTempStorage(ApplicationSettings settings, OperationContext opCtx) {
		opCtx.reportStatus(() -> "Generation of a temporary storage token.");
		TempFileTokenRequest tempFileTokenRequest = TempFileTokenRequest.builder()
				.setFileName(settings.publicationUri() + "." + archiveNameProvider.getFileExtension())
				.setTokenLifetime(Duration.ofMillis(Long.MAX_VALUE))
				.build();
		TempFileToken tempToken = tempStorage.requestToken(tempFileTokenRequest);

		try (OutputStream stream = tempStorage.getWriteStream(tempToken)) {
			opCtx.reportStatus(() -> "Exporting the application configuration into the temporary storage.");
			applicationArchiver.exportToStreamSimple(settings, opCtx, stream);
		} catch (IOException e) {
			throw new ArchiveUploadException(e);
		}

		return tempToken;
	}

	@Override
	public void deleteAppSourceFile(Path path) {
		try {
			if (Files.notExists(path)) {
				return;
			}
			FileUtil.delete(path,
					3,
					Duration.ofMillis(10L));
		} catch (IOException e) {
			logger.warn(Messages.failedToDeleteAppSourceFile(path.toString()), e);
		}
	}

	/**
	 * Creates the application from the archive; archive errors are mapped as in restoreSafepoint.
	 */
	void importApplication(Path archive, ApplicationSettings settings, OperationContext opCtx) {
		try {
			applicationArchiver.createApplication(archive, settings, opCtx);
		} catch (ArchiveException ex) {
			throw new ArchiveExtractionException(ex.getErrorMessage(), ex.getCause());
		}
	}

	@Override
	public void deployApplicationSource(Path archive) {
		try {
			applicationArchiver.validateInfoJson(archive);
		} catch(ArchiveException ex) {
			throw new InvalidApplicationSourceException(ex.getErrorMessage(), ex.getCause());
		}
	}

	@Override
	public void removeApplicationSource(ApplicationSourcePersistent source) {
		applicationArchiver.ensureNoInfoJson(source.getPath());
	}

	/**
	 * The sources directory is created first, because the storage write below needs it;
	 * createDirectories does nothing if it already exists.
	 */
	void storeApplicationSource(TempFileToken token, Path path) {
		try {
			Files.createDirectories(applicationsInstance.getInstanceApplicationSourcesDir());
		} catch(IOException e) {
			throw new UncheckedIOException(e);
		}
		applicationSourceStorage.store(token, path);
	}

	@Nonnull
	private Path getBackupDirectory(G5ApplicationId applicationId) {
		Path safepointResourceDirectory = applicationsInstance.getApplicationBackupsDir(applicationId);
		if (!Files.exists(safepointResourceDirectory)) {
			throw new SafepointException(() -> IMessageList.Messages.cannotFindManualBackupDirectory(applicationId.serializeToString()));
		}
		return safepointResourceDirectory;
	}

	@Nonnull
	private Optional<Path> getBackupDirectoryIfExists(G5ApplicationId applicationId) {
		Path safepointResourceDirectory = applicationsInstance.getApplicationBackupsDir(applicationId);
		return Files.exists(safepointResourceDirectory) ? Optional.of(safepointResourceDirectory) : Optional.empty();
	}

	/**
	 * Applies the same .zip count rule as requireSingleSafepoint. get(0) is reached only after
	 * checkSafepointCount has confirmed that there is exactly one entry.
	 */
	private static Path findSafepointArchive(G5ApplicationId applicationId, Path backupDirectory) {
		try (Stream<Path> files = Files.list(backupDirectory)) {
			List<Path> archives = files
					.filter(file -> file.toString().endsWith(".zip"))
					.collect(Collectors.toList());
			checkSafepointCount(applicationId, backupDirectory, archives);
			return archives.get(0);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Exactly one entry passes. Zero raises safepointNotFound; two or more raise
	 * multipleSafepointsFound with every absolute path joined by ", ".
	 */
	private static void checkSafepointCount(G5ApplicationId applicationId, Path backupDirectory, List<Path> files) {
		if (files.isEmpty()) {
			throw new SafepointException(() -> Messages.safepointNotFound(backupDirectory, applicationId));
		} else if (files.size() > 1) {
			String filenames = files.stream()
					.map(file -> file.toAbsolutePath().toString())
					.collect(Collectors.joining(", "));
			throw new SafepointException(() -> Messages.multipleSafepointsFound(backupDirectory, applicationId, filenames));
		}
	}

}
