/*
 * Describes an event log ZIP archive in a given directory, named from the application id and a
 * short random id.
 */
package com.e1c.g5rt.server.appmanager.app.internal.archive;

import com.e1c.annotations.Nonnull;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.utils.crypto.CryptoUtils;

import java.nio.file.Path;

public final class EventlogArchive extends ArchiveDescriptor {

  /**
   * Rejects null arguments and keeps the first ID_LENGTH characters of a secure random string as
   * the id. It then names the file eventlog_<applicationId>_<id> followed by ZIP_EXTENSION.
   */
  @Nonnull
  public static EventlogArchive create(G5ApplicationId applicationId, Path dir) {
    if (applicationId == null) {
      throw new IllegalArgumentException("applicationId must not be null"); //$NON-NLS-1$
    }
    if (dir == null) {
      throw new IllegalArgumentException("dir must not be null"); //$NON-NLS-1$
    }
    // The generated random string must have at least ID_LENGTH characters, otherwise substring throws.
    String id = CryptoUtils.generateSecureRandomString().substring(0, ID_LENGTH);
    String name = String.format("eventlog_%s_%s%s", applicationId, id, ZIP_EXTENSION); //$NON-NLS-1$
    return new EventlogArchive(dir, applicationId, id, ZIP_EXTENSION, name);
  }

  /**
   * Private, so instances come only from create after its checks.
   */
  private EventlogArchive(
      Path baseDir,
      G5ApplicationId applicationId,
      String id,
      String extension,
      String name) {
    super(baseDir, applicationId, id, extension, name);
  }

}
