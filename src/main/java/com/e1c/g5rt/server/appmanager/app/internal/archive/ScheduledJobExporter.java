/*
 * Exports an application's scheduled jobs and then their results into the "scheduled-jobs" folder
 * of an archive. It first decides which database holds the job data, then runs two storage
 * exporters in order. Both exporters share one file writer that forwards into the ArchiveWriter.
 * If the job data is incompatible, the method records a warning and stops before exporting
 * results.
 */
package com.e1c.g5rt.server.appmanager.app.internal.archive;

import com.e1c.chassis.app.instance.api.IInstance;
import com.e1c.g5.datalayer.IG5DataLayer;
import com.e1c.g5rt.app.manager.domain.application.ApplicationDatabaseSettings;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSettings;
import com.e1c.g5rt.datalayer.database.IDatabaseConnectionsManager;
import com.e1c.g5rt.datalayer.database.StringDatabaseConnectionInfo;
import com.e1c.g5rt.scheduledjob.standalone.IStorageExporter;
import com.e1c.g5rt.scheduledjob.standalone.IncompatibleDataException;
import com.e1c.g5rt.scheduledjob.standalone.ScheduledJobStoragesCreator;
import com.e1c.g5rt.scheduledjob.standalone.results.ScheduledJobResultsStorage;
import com.e1c.g5rt.scheduledjob.standalone.workset.ScheduledJobWorksetStorage;
import com.e1c.g5rt.server.operations.OperationContext;
import com.e1c.g5rt.server.service.scheduledjob.ScheduledJobPaths;
import com.e1c.g5rt.utils.common.time.ITimeService;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Path;

import java8.util.function.Consumer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Класс отвечающий за экспорт regtasks.
 */
@Component("ScheduledJob.Exporter")
public final class ScheduledJobExporter {
  private final IG5DataLayer dataLayer;
  private final IInstance instance;
  private final IDatabaseConnectionsManager connectionsManager;
  private final ITimeService timeService;

  @Autowired
  public ScheduledJobExporter(
      IG5DataLayer dataLayer,
      IInstance instance,
      IDatabaseConnectionsManager connectionsManager,
      ITimeService timeService) {
    this.dataLayer = dataLayer;
    this.instance = instance;
    this.connectionsManager = connectionsManager;
    this.timeService = timeService;
  }

  /**
   * Экспортирует на диск регламентные задачи приложения.
   *
   * @param applicationSettings Настройки приложения.
   * @param operationContext Контекст операции.
   * @param archiveWriter      Записыватель в архив.
   */
  void exportScheduledJobs(
      ApplicationSettings applicationSettings,
      OperationContext operationContext,
      ArchiveWriter archiveWriter) {
    // This folder name must stay equal to the one ScheduledJobImporter resolves, or imported
    // archives will not find the data.
    Path rtRoot = archiveWriter.resolve("scheduled-jobs");

    // Adapts the exporter's java8.util Consumer callback to the archive writer's own writer
    // callback.
    IStorageExporter.IFileWriter fileWriter = new IStorageExporter.IFileWriter() {
      @Override
      public void out(Path folder, String name, Consumer<OutputStream> writer) {
        archiveWriter.writeBinaryAt(folder,
            name,
            true,
            writer::accept);
      }
    };

    // Local per-application job directory under the instance data directory; it is passed to the
    // workset storage.
    Path rtDir = ScheduledJobPaths.getApplicationDirectory(applicationSettings.applicationId(),
        instance.getDataDirectory());
    ApplicationDatabaseSettings dbSettings = applicationSettings.database();
    StringDatabaseConnectionInfo appDbInfo = new StringDatabaseConnectionInfo(dbSettings.connectionString());
    StringDatabaseConnectionInfo regTasksDbInfo;

    // When the application database itself already holds scheduled-job data, that database is
    // read. Otherwise the separate scheduled-job connection string from the same settings is used.
    if (ScheduledJobStoragesCreator.hasData(dataLayer, connectionsManager, appDbInfo)) {
      regTasksDbInfo = appDbInfo;
    } else {
      regTasksDbInfo = new StringDatabaseConnectionInfo(dbSettings.scheduledJobConnectionString());
    }

    ScheduledJobWorksetStorage regTasksStorage = new ScheduledJobWorksetStorage(dataLayer,
        regTasksDbInfo,
        connectionsManager,
        applicationSettings.applicationId(),
        rtDir);
    // The workset is exported first. The exporter is closed by try-with-resources, and IOException
    // is rethrown unchecked.
    try (IStorageExporter exporter = regTasksStorage.getExporter()) {
      exporter.doExport(() -> rtRoot, fileWriter);
    } catch (IncompatibleDataException e) {
      operationContext.addWarning(IMessageList.Messages::scheduled_job_incompatible_data);
      return;
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }

    operationContext.reportStatus(() -> "Exporting scheduled job results");
    ScheduledJobResultsStorage regTasksResultsStorage = new ScheduledJobResultsStorage(dataLayer,
        regTasksDbInfo,
        connectionsManager,
        timeService);
    // Results come from the same database chosen above and go into the same folder as the workset.
    try (IStorageExporter exporter = regTasksResultsStorage.getExporter()) {
      exporter.doExport(() -> rtRoot, fileWriter);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

}
