package com.e1c.g5rt.server.appmanager.app.internal.archive;

import com.e1c.annotations.Nonnull;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.utils.crypto.CryptoUtils;

import java.nio.file.Path;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Unique identifier of application archive file. It contains application ID, an id of 20
 * characters and the ".zip" extension.
 */
public final class ApplicationArchiveDescriptor extends ArchiveDescriptor {
  private static final Logger log = LoggerFactory.getLogger(ApplicationArchiveDescriptor.class);

  /**
   * Create a descriptor for a new application export file with a random file id generated.
   *
   * @param applicationId ID of an application being exported
   * @param dir directory for the export file
   * @return newly created application export descriptor
   */
  @Nonnull
  public static ApplicationArchiveDescriptor create(G5ApplicationId applicationId, Path dir) {
    // Arguments are checked here because the base constructor would otherwise fail on a null dir
    // with a less specific exception.
    if (applicationId == null) {
      throw new IllegalArgumentException("applicationId must not be null");
    }
    if (dir == null) {
      throw new IllegalArgumentException("dir must not be null");
    }

    // substring throws if the random string is shorter than ID_LENGTH characters.
    String id = CryptoUtils.generateSecureRandomString().substring(0, ArchiveDescriptor.ID_LENGTH);
    // fromPath reads the part before the last '_' back with G5ApplicationId.fromBase64String, so
    // such a name parses back only when that method accepts applicationId's string form.
    String fileName = applicationId + "_" + id + ZIP_EXTENSION;

    return new ApplicationArchiveDescriptor(dir, applicationId, id, ZIP_EXTENSION, fileName);
  }

  /**
   * Create a descriptor for a new application export file with a given file id.
   *
   * @param applicationId ID of an application being exported
   * @param dir directory for the export file
   * @param fileId file id to use
   * @return newly created application export descriptor
   */
  @Nonnull
  public static ApplicationArchiveDescriptor fromFileId(G5ApplicationId applicationId,
      Path dir, String fileId) {
    if (applicationId == null) {
      throw new IllegalArgumentException("applicationId must not be null");
    }
    if (dir == null) {
      throw new IllegalArgumentException("dir must not be null");
    }
    // fileId must be exactly ID_LENGTH characters long, not merely non-empty.
    if (fileId == null || fileId.length() != ArchiveDescriptor.ID_LENGTH) {
      throw new IllegalArgumentException("fileId must not be null or empty");
    }

    String fileName = applicationId + "_" + fileId + ZIP_EXTENSION;

    return new ApplicationArchiveDescriptor(dir, applicationId, fileId, ZIP_EXTENSION, fileName);
  }

  /**
   * Parses application export descriptor from path. The path must represent application export file
   * name. Base name format is: {APP_ID_BASE64}_{ID}.{EXT}
   *
   * @param file the export file to parse
   * @return parsed descriptor, or empty if the file is not an application archive
   */
  @Nonnull
  @SuppressWarnings({"checkstyle:MagicNumber", "checkstyle:FinalLocalVariable"})
  public static Optional<ApplicationArchiveDescriptor> fromPath(Path file) {
    if (file == null) {
      throw new IllegalArgumentException("file must not be null.");
    }
    Path fileNamePath = file.getFileName();
    if (fileNamePath == null) {
      throw new IllegalArgumentException(
          "file path has has zero elements.");
    }
    String fileName = fileNamePath.toString();

    // The match is case-sensitive, so a name ending in ".ZIP" is rejected.
    if (!fileName.endsWith(ArchiveDescriptor.ZIP_EXTENSION)) {
      return warnInvalidFile(file, "No .zip ext.");
    }
    fileName = fileName.substring(0, fileName.length() - ArchiveDescriptor.ZIP_EXTENSION.length());

    // the id and its '_' separator are located by position from the end of the name
    if (fileName.length() <= ArchiveDescriptor.ID_LENGTH + 1) {
      return warnInvalidFile(file, "Name format is invalid.");
    }
    // we're expecting _ before the id
    int separatorIdx = fileName.length() - ArchiveDescriptor.ID_LENGTH - 1;
    if (fileName.charAt(separatorIdx) != '_') {
      return warnInvalidFile(file, "Name format is invalid.");
    }
    String id = fileName.substring(separatorIdx + 1);
    if (id.length() != ArchiveDescriptor.ID_LENGTH) {
      return warnInvalidFile(file, "File id length is not "
          + ArchiveDescriptor.ID_LENGTH + ".");
    }
    // Because the separator is located from the end, the application id part may itself contain
    // '_'.
    String applicationIdStr = fileName.substring(0, separatorIdx);
    G5ApplicationId applicationId;
    try {
      applicationId = G5ApplicationId.fromBase64String(applicationIdStr);
    } catch (IllegalArgumentException e) {
      // The cause is passed as the last argument so that SLF4J logs its stack trace.
      return warnInvalidFileWithCause(file, "Cannot parse application id: " + e.getMessage(), e);
    }

    // A bare file name with no parent throws here instead of returning empty, even when its format
    // is valid.
    Path dir = file.getParent();
    if (dir == null) {
      throw new IllegalStateException("File path is invalid: " + file);
    }

    // The stored file name is the original name with the extension restored.
    return Optional.of(new ApplicationArchiveDescriptor(dir, applicationId, id,
        ArchiveDescriptor.ZIP_EXTENSION, fileName + ArchiveDescriptor.ZIP_EXTENSION));
  }

  private ApplicationArchiveDescriptor(Path dir, G5ApplicationId applicationId, String id,
      String ext, String fileName) {
    super(dir, applicationId, id, ext, fileName);
  }

  @Override
  public int hashCode() {
    return Objects.hash(dir, applicationId, id, ext);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ApplicationArchiveDescriptor other = (ApplicationArchiveDescriptor) o;
    return dir.equals(other.dir) && applicationId.equals(other.applicationId) && id.equals(other.id)
        && ext.equals(other.ext);
  }

  @Override
  public String toString() {
    return "ApplicationArchiveDescriptor ["
        + "applicationId=[" + applicationId + "]"
        + ", id=[" + id + "]"
        + ", ext=[" + ext + "]"
        + ", dir=[" + dir + "]"
        + "]";
  }

  /**
   * Files that are not archives are logged and skipped, never thrown, so one stray file does not
   * stop a directory scan.
   */
  private static Optional<ApplicationArchiveDescriptor> warnInvalidFile(Path file, String reason) {
    log.warn("An application backup directory contains file \"{}\" which is not an application "
        + "archive. {}", file, reason);
    return Optional.empty();
  }

  private static Optional<ApplicationArchiveDescriptor> warnInvalidFileWithCause(Path file,
      String reason, RuntimeException cause) {
    log.warn("An application backup directory contains file \"{}\" which is not an application "
        + "archive. {}", file, reason, cause);
    return Optional.empty();
  }
}
