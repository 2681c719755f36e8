/*
 * Restores an application's scheduled jobs and their results from the "scheduled-jobs" folder of
 * an archive. It ensures the local per-application job directory exists, then runs the workset
 * importer followed by the results importer. Both importers use the dedicated scheduled-job
 * connection string. Incompatible workset data produces a warning and ends the import before
 * results are touched.
 */
package com.e1c.g5rt.server.appmanager.app.internal.archive;

import com.e1c.chassis.app.instance.api.IInstance;
import com.e1c.g5.datalayer.IG5DataLayer;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSettings;
import com.e1c.g5rt.datalayer.database.IDatabaseConnectionsManager;
import com.e1c.g5rt.datalayer.database.StringDatabaseConnectionInfo;
import com.e1c.g5rt.scheduledjob.standalone.IStorageImporter;
import com.e1c.g5rt.scheduledjob.standalone.IncompatibleDataException;
import com.e1c.g5rt.scheduledjob.standalone.results.ScheduledJobResultsStorage;
import com.e1c.g5rt.scheduledjob.standalone.workset.ScheduledJobWorksetStorage;
import com.e1c.g5rt.server.appmanager.archive.ArchiveAccess;
import com.e1c.g5rt.server.operations.OperationContext;
import com.e1c.g5rt.server.service.scheduledjob.ScheduledJobPaths;
import com.e1c.g5rt.utils.common.time.ITimeService;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Класс отвечающий за импорт scheduled job.
 */
@Component("ScheduledJob.Importer")
final class ScheduledJobImporter {
  private final IG5DataLayer dataLayer;
  private final IInstance instance;
  private final IDatabaseConnectionsManager connectionsManager;
  private final ITimeService timeService;


  @Autowired
  ScheduledJobImporter(
      final IG5DataLayer dataLayer,
      final IInstance instance,
      final IDatabaseConnectionsManager connectionsManager,
      ITimeService timeService) {
    this.dataLayer = dataLayer;
    this.instance = instance;
    this.connectionsManager = connectionsManager;
    this.timeService = timeService;
  }

  /**
   * Импортирует в приложение scheduled jobs.
   *
   * @param applicationSettings Настройки приложения.
   * @param importContext       Контекст импорта.
   * @param operationContext    Контекст операции.
   */
  void importScheduledJobs(
      ApplicationSettings applicationSettings,
      ArchiveAccess importContext,
      OperationContext operationContext) {
    // Must match the folder name ScheduledJobExporter writes to.
    Path rtDataDir = importContext.resolve("scheduled-jobs");
    Path rtRuntimeDir = ScheduledJobPaths.getApplicationDirectory(applicationSettings.applicationId(),
        instance.getDataDirectory());
    // The runtime directory is created up front, including missing parents, because the workset
    // storage below is given this path; a creation failure is rethrown unchecked.
    if (!Files.exists(rtRuntimeDir)) {
      try {
        Files.createDirectories(rtRuntimeDir);
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }

    // Unlike the exporter, no check is made whether the application database holds the data; the
    // scheduled-job connection string is always used.
    StringDatabaseConnectionInfo dbInfo = new StringDatabaseConnectionInfo(
        applicationSettings.database().scheduledJobConnectionString());

    operationContext.reportStatus(() -> "Importing scheduled jobs");
    ScheduledJobWorksetStorage scheduledJobStorage = new ScheduledJobWorksetStorage(dataLayer,
        dbInfo,
        connectionsManager,
        applicationSettings.applicationId(),
        rtRuntimeDir);

    // The importer is closed by try-with-resources even when doImport fails.
    try (IStorageImporter importer = scheduledJobStorage.getImporter()) {
      importer.doImport(rtDataDir);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    } catch (IncompatibleDataException e) {
      operationContext.addWarning(IMessageList.Messages::scheduled_job_incompatible_data);
      return;
    }

    operationContext.reportStatus(() -> "Importing scheduled job results");
    ScheduledJobResultsStorage scheduledJobResultsStorage = new ScheduledJobResultsStorage(dataLayer,
        dbInfo,
        connectionsManager,
        timeService);
    try (IStorageImporter importer = scheduledJobResultsStorage.getImporter()) {
      importer.doImport(rtDataDir);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
