/*
 * Holds the archive format version, which Jackson fills from the JSON "version" property through
 * the annotated constructor.
 */
package com.e1c.g5rt.server.appmanager.app.internal.archive;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

final class ArchiveInfo {
  private int version;

  @JsonCreator
  ArchiveInfo(@JsonProperty("version") int version) {
    this.version = version;
  }

  public int getVersion() {
    return version;
  }
}
