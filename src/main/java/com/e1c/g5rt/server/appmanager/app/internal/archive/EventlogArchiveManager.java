/*
 * Spring component that produces an event log archive for one application. It makes sure the base
 * directory exists and creates a uniquely named archive descriptor there. The exporter then writes
 * the requested event log range into a ZIP at the descriptor's path. The writer is closed before
 * the descriptor is returned, so the archive file is finished when callers receive it.
 */
package com.e1c.g5rt.server.appmanager.app.internal.archive;

import com.e1c.annotations.Nonnull;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSettings;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationRequest;
import com.e1c.g5rt.server.appmanager.archive.ArchiveExtractor;
import com.e1c.g5rt.server.operations.OperationContext;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("AppManager.EventlogArchiveManager")
public final class EventlogArchiveManager {

  private final ArchiveExtractor archiveFactory;
  private final EventLogArchiveExporter exporter;

  @Autowired
  public EventlogArchiveManager(
      ArchiveExtractor archiveFactory,
      EventLogArchiveExporter exporter
  ) {
    this.archiveFactory = archiveFactory;
    this.exporter = exporter;
  }

  @Nonnull
  public EventlogArchive createEventlogArchive(
      ApplicationSettings settings,
      ApplicationRequest appParams,
      OperationContext op,
      Path baseDir) {
    G5ApplicationId applicationId = settings.applicationId();
    try {
      // Succeeds when the directory already exists; a failure is rethrown unchecked before any
      // archive is created.
      Files.createDirectories(baseDir);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    EventlogArchive archiveData = EventlogArchive.create(applicationId, baseDir);

    // try-with-resources closes the writer even if the export throws; the exception then
    // propagates and no descriptor is returned.
    try (ArchiveWriter archive = new ArchiveWriter(archiveData.archivePath(), archiveFactory)) {
      exporter.exportEventLogRange(op, applicationId, archive, appParams);
    }
    return archiveData;
  }
}
