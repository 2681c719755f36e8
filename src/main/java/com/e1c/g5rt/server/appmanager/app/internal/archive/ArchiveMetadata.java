/*
 * Immutable Jackson-mapped record of an archive's format version, its creation instant and the
 * begin and end of the time range it covers. It is read and written under the same four JSON
 * property names.
 */
package com.e1c.g5rt.server.appmanager.app.internal.archive;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.threeten.bp.Instant;

final class ArchiveMetadata {

  private final int version;

  private final Instant archiveDate;

  private final Instant rangeBegin;

  private final Instant rangeEnd;

  /**
   * Jackson builds instances through this constructor, matching each JSON property to the
   * parameter of the same name; no check relates rangeBegin to rangeEnd.
   */
  @JsonCreator
  ArchiveMetadata(
      @JsonProperty("version") int version,
      @JsonProperty("archiveDate") Instant archiveDate,
      @JsonProperty("rangeBegin") Instant rangeBegin,
      @JsonProperty("rangeEnd") Instant rangeEnd) {

    this.version = version;
    this.archiveDate = archiveDate;
    this.rangeBegin = rangeBegin;
    this.rangeEnd = rangeEnd;
  }

  @JsonProperty("version")
  public int getVersion() {
    return version;
  }

  @JsonProperty("archiveDate")
  public Instant getArchiveDate() {
    return archiveDate;
  }

  @JsonProperty("rangeBegin")
  public Instant getRangeBegin() {
    return rangeBegin;
  }

  @JsonProperty("rangeEnd")
  public Instant getRangeEnd() {
    return rangeEnd;
  }
}
