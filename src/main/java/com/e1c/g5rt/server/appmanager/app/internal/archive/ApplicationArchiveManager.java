package com.e1c.g5rt.server.appmanager.app.internal.archive;

import com.e1c.annotations.Nonnull;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSettings;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.server.appmanager.app.api.application.InvalidArchiveException;
import com.e1c.g5rt.server.appmanager.app.api.application.InvalidProjectException;
import com.e1c.g5rt.server.appmanager.archive.ArchiveAccess;
import com.e1c.g5rt.server.appmanager.archive.ArchiveExtractor;
import com.e1c.g5rt.server.operations.OperationContext;
import com.e1c.g5rt.utils.common.G5Preconditions;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * An application archive manager. Supports exporting/importing archives.
 */
@Component("AppManager.ApplicationArchiveManager")
public class ApplicationArchiveManager {
  /**
   * These are named categories rather than class loggers and are package-visible, so other classes
   * here can log to the same export and import streams.
   */
  static final Logger exportLogger = LoggerFactory.getLogger("ApplicationExport");
  static final Logger importLogger = LoggerFactory.getLogger("ApplicationImport");

  private final ApplicationArchiveExporter applicationExporter;
  private final ApplicationArchiveImporter applicationImporter;
  private final MetadataExporter metadataExporter;
  private final ArchiveExtractor archiver;

  @Autowired
  ApplicationArchiveManager(ApplicationArchiveExporter applicationExporter,
      ApplicationArchiveImporter applicationImporter, MetadataExporter metadataExporter,
      ArchiveExtractor archiver) {
    this.applicationExporter = applicationExporter;
    this.applicationImporter = applicationImporter;
    this.metadataExporter = metadataExporter;
    this.archiver = archiver;
  }

  /**
   * Triggers creation of application data export.
   *
   * @param settings the application settings
   * @param operationContext the operation that initiated the export
   * @param dir the destination directory
   * @param exportFilter export filter
   * @return Descriptor with the file name of an application archive that contains the data being
   *         exported
   */
  @Nonnull
  public ApplicationArchiveDescriptor exportToFolder(ApplicationSettings settings,
      OperationContext operationContext, Path dir, ArchiveFilter exportFilter) {
    G5ApplicationId applicationId = settings.applicationId();

    // The guard skips computing the absolute path and archiver class name when info logging is
    // off.
    if (exportLogger.isInfoEnabled()) {
      exportLogger.info("exportApplication applicationId={}, archiver.class={}, operationId={}, "
          + "backupPath={}", applicationId, archiver.getClass().getName(),
          operationContext.getOperationId(), dir.toAbsolutePath());
    }

    // The directory is created before the descriptor is built, so archivePath points into an
    // existing directory.
    ApplicationArchiveDescriptor descriptor = prepareExportDir(applicationId, dir);

    // The descriptor is returned only after the writer has closed. If export or close throws, the
    // exception propagates and the caller gets no descriptor.
    try (ArchiveWriter writer = new ArchiveWriter(descriptor.archivePath(), archiver)) {
      applicationExporter.exportApplication(settings, operationContext, writer, exportFilter);
    }

    return descriptor;
  }

  /**
   * Exports application content to provided output stream.
   *
   * @param settings the application settings
   * @param operationContext the operation that initiated the export
   * @param output the output stream for the archive data
   * @param exportFilter export filter
   */
  public void exportToStream(ApplicationSettings settings, OperationContext operationContext,
      OutputStream output, ArchiveFilter exportFilter) {
    G5ApplicationId applicationId = settings.applicationId();

    if (exportLogger.isInfoEnabled()) {
      exportLogger.info("exportApplication applicationId={}, archiver.class={}, operationId={}",
          applicationId, archiver.getClass().getName(), operationContext.getOperationId());
    }

    // Unlike exportToFolder, this creates no directory or descriptor and writes straight to the
    // caller's stream.
    try (ArchiveWriter writer = new ArchiveWriter(output, archiver)) {
      applicationExporter.exportApplication(settings, operationContext, writer, exportFilter);
    }
  }

  /**
   * Exports application project to provided output stream.
   *
   * @param settings the application settings
   * @param operationContext the operation that initiated the export
   * @param output the output stream for the archive data
   */
  public void exportToStreamSimple(ApplicationSettings settings, OperationContext operationContext,
      OutputStream output) {
    G5ApplicationId applicationId = settings.applicationId();

    if (exportLogger.isInfoEnabled()) {
      exportLogger.info("exportApplication applicationId={}, archiver.class={}, operationId={}",
          applicationId, archiver.getClass().getName(), operationContext.getOperationId());
    }

    try (ArchiveWriter writer = new ArchiveWriter(output, archiver)) {
      // This goes through MetadataExporter.exportProject instead of the application exporter and
      // applies no filter.
      metadataExporter.exportProject(settings, operationContext, writer);
    }
  }

  /**
   * Imports the archived application stored at the specified path.
   *
   * @param archiveFile the path to a backup archive
   * @param settings the application that will get the archived content
   * @param operationContext the operation that initiated import
   */
  public void importFolder(Path archiveFile, ApplicationSettings settings,
      OperationContext operationContext) {
    // Only this entry point rejects a null path up front; createApplication passes its path on
    // unchecked.
    G5Preconditions.checkArgumentNotNull(archiveFile);

    if (importLogger.isInfoEnabled()) {
      importLogger.info(
          "importApplicationFolder applicationId={}, backupPath={}, archiver.class={}",
          settings.applicationId(), archiveFile.toAbsolutePath(), archiver.getClass().getName());
    }

    doImportFolder(archiveFile, settings, operationContext);
  }

  /**
   * Creates an application by importing from the specified archive.
   *
   * @param archiveFile the path to the archive
   * @param settings application that will get the archived content
   * @param operationContext operation that initiated import
   */
  public void createApplication(Path archiveFile, ApplicationSettings settings,
      OperationContext operationContext) {
    if (importLogger.isInfoEnabled()) {
      importLogger.info(
          "createApplication applicationId={}, databaseType={}, displayName={}, description={}, "
              + "isDevMode={}, archiver.class={}",
          settings.applicationId(), settings.database().databaseType(), settings.displayName(),
          settings.description(), settings.isDevelopmentMode(), archiver.getClass().getName());
    }

    // Progress text is passed as a supplier.
    operationContext.reportStatus(() -> "Creating application");

    importFromArchive(archiveFile, operationContext, settings);
  }

  /**
   * Checks that the given application archive contains an {@code info.json} file.
   *
   * @param archive the archive to check
   */
  public void validateInfoJson(Path archive) {
    // Both info.json checks run while the archive is open; it is closed on every exit, including
    // the throws.
    try (ArchiveAccess access = archiver.openArchive(archive)) {

      access.getPath(".");
      exportLogger
          .trace("File {} opened successfully. Current dir is {}", archive, access.getPath("."));

      Path infoJson = access.getPath("info.json");
      // Existence is tested before the directory check, so a missing file and a directory each get
      // their own message.
      if (!Files.exists(infoJson)) {
        throw new InvalidArchiveException(
            com.e1c.g5rt.server.appmanager.app.internal.IMessageList.Messages::archHasNoInfoJson);
      }
      if (Files.isDirectory(infoJson)) {
        throw new InvalidArchiveException(
            com.e1c.g5rt.server.appmanager.app.internal.IMessageList.Messages::infoJsonIsADirectory);
      }
    }
  }

  /**
   * Ensures the application to be imported does not contain {@code info.json} file.
   *
   * @param project the folder containing application files.
   */
  public void ensureNoInfoJson(Path project) {
    // This is the opposite rule to validateInfoJson: a project folder must not contain info.json.
    // Files.exists returns false when existence cannot be determined.
    Path infoJson = project.resolve("info.json");
    if (Files.exists(infoJson)) {
      throw new InvalidProjectException(
          com.e1c.g5rt.server.appmanager.app.internal.IMessageList.Messages::infoJsonIsPresentInAppArch);
    }
  }

  private void importFromArchive(Path archiveFile, OperationContext operationContext,
      ApplicationSettings settings) {
    // The archive stays open for the whole import and is closed even if the import throws.
    try (ArchiveAccess access = archiver.openArchive(archiveFile)) {
      applicationImporter.importApplication(settings, access, operationContext);
    }
  }

  @Nonnull
  @SuppressWarnings("checkstyle:FinalLocalVariable")
  private static ApplicationArchiveDescriptor prepareExportDir(G5ApplicationId applicationId,
      Path dir) {
    try {
      // This does nothing if the directory already exists, but fails if a non-directory file
      // occupies the path. The IOException is rethrown unchecked so callers need no throws clause.
      Files.createDirectories(dir);
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }

    return ApplicationArchiveDescriptor.create(applicationId, dir);
  }

  private void doImportFolder(Path archiveFile, ApplicationSettings settings,
      OperationContext operationContext) {
    importFromArchive(archiveFile, operationContext, settings);
  }
}
