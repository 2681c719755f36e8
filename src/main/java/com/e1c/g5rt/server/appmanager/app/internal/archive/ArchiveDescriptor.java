/*
 * Base for descriptors naming an archive file by directory, application ID, a fixed-length id and
 * an extension. Subclasses build the file name and pass it in, and archivePath joins it to the
 * stored directory. Equality and hashing use dir, applicationId, id and ext but leave out
 * fileName.
 */
package com.e1c.g5rt.server.appmanager.app.internal.archive;

import com.e1c.annotations.Nonnull;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;

import java.nio.file.Path;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Unique identifier of an archive file.
 */
public abstract class ArchiveDescriptor {
  protected static final String ZIP_EXTENSION = ".zip";
  protected static final Logger log = LoggerFactory.getLogger(ArchiveDescriptor.class);
  /**
   * An id is exactly 20 characters. ApplicationArchiveDescriptor cuts random strings to this
   * length and rejects names whose id differs.
   */
  public static final int ID_LENGTH = 20;

  protected final Path dir;
  protected final G5ApplicationId applicationId;
  protected final String id;
  protected final String ext;
  protected final String fileName;

  protected ArchiveDescriptor(Path dir, G5ApplicationId applicationId, String id, String ext,
      String fileName) {
    // Keeping the absolute, normalized form makes descriptors built from "exports" and "./exports"
    // in one working directory compare equal, and keeps archivePath absolute.
    this.dir = dir.toAbsolutePath().normalize();
    this.applicationId = applicationId;
    this.id = id;
    this.ext = ext;
    this.fileName = fileName;
  }

  /**
   * Returns the full path of the archive file.
   */
  @Nonnull
  public Path archivePath() {
    return dir.resolve(fileName);
  }

  @Nonnull
  public String getFileName() {
    return fileName;
  }

  @Nonnull
  public G5ApplicationId getApplicationId() {
    return applicationId;
  }

  public String getId() {
    return id;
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
    // Comparing getClass instead of using instanceof keeps descriptors of different subclasses
    // unequal even when every field matches.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ArchiveDescriptor other = (ArchiveDescriptor) o;
    return dir.equals(other.dir) && applicationId.equals(other.applicationId) && id.equals(other.id)
        && ext.equals(other.ext);
  }

  @Override
  public String toString() {
    return "ArchiveDescriptor ["
        + "applicationId=[" + applicationId + "]"
        + ", id=[" + id + "]"
        + ", ext=[" + ext + "]"
        + ", dir=[" + dir + "]"
        + "]";
  }
}
