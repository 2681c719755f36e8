package com.e1c.g5rt.server.appmanager.app.internal.archive;

/**
 * Useful constants related to archive structure.
 */
public final class ArchiveConstants {
  /**
   * Changing this value changes the entry name used within archives.
   */
  public static final String BINARY_FILE_NAME = "binary.bin";

  private ArchiveConstants() {
  }
}
