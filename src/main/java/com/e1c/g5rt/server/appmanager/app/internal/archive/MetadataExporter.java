/*
 * Writes an application's project source files into an archive. exportProject builds a client
 * context from the application's serialized id and database connection string, then opens the
 * reflection database through ApplicationRapi. exportSources then streams every source file into
 * the archive, placing each one under the archive root at its own folder.
 */
package com.e1c.g5rt.server.appmanager.app.internal.archive;

import com.e1c.g5.runtime.core.context.rapi.ApplicationId;
import com.e1c.g5.runtime.core.context.rapi.ClientContext;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSettings;
import com.e1c.g5rt.appengine.application.server.rapi.ApplicationRapi;
import com.e1c.g5rt.appengine.application.server.rapi.reflection.ReflectionDatabase;
import com.e1c.g5rt.server.appengine.context.ApplicationContextFactory;
import com.e1c.g5rt.server.appmanager.app.api.application.ArchiveUploadException;
import com.e1c.g5rt.server.operations.OperationContext;
import com.e1c.g5rt.utils.common.G5Preconditions;
import com.google.common.base.Preconditions;

import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Path;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Компонент отвечающий за выгрузку метаданных приложений
 */
@Component("AppManager.G5MetadataExporter")
public final class MetadataExporter {

  /**
   * Upper bound on how many source entries one read call returns; it limits how many entries are
   * held in memory at once.
   */
  private static final int DEFAULT_BATCH_SIZE = 1000;

  private final ApplicationRapi applicationRapi;
  private final ApplicationContextFactory contextFactory;

  @Autowired
  public MetadataExporter(ApplicationRapi applicationRapi, ApplicationContextFactory contextFactory) {
    this.applicationRapi = applicationRapi;
    this.contextFactory = contextFactory;
  }

  /**
   * Экспортирует исходные файлы проекта приложения
   *
   * @param applicationSettings настройки приложения, проект которого должен быть выгружен
   * @param operationContext контекст выполнения асинхронной операции
   * @param archiveWriter стрим в который будет записано содержимое исходных файлов проекта
   */
  void exportProject(
      ApplicationSettings applicationSettings,
      OperationContext operationContext,
      ArchiveWriter archiveWriter) {

    // Both arguments are checked before any context is created; archiveWriter is not checked here.
    Preconditions.checkNotNull(applicationSettings);
    G5Preconditions.checkArgumentNotNull(operationContext);
    try {
      ClientContext ctx = contextFactory.createClientContext(applicationSettings.applicationId().serializeToString(),
          applicationSettings.database().connectionString());

      ApplicationId applicationId = contextFactory.toApplicationId(applicationSettings.applicationId());
      ReflectionDatabase reflectionDb = applicationRapi.openReflectionDatabase(applicationId, ctx);
      exportSources(operationContext, reflectionDb, archiveWriter);
    } catch (UncheckedIOException e) {
      throw new ArchiveUploadException(e);
    }
  }

  private static void exportSources(OperationContext operationContext,
      ReflectionDatabase reflectionDb,
      ArchiveWriter archiveWriter) {
    // The status text is supplied lazily through a lambda.
    operationContext.reportStatus(() -> "Exporting project sources");
    Path root = archiveWriter.getRoot();
    // try-with-resources closes the source reader even when a write fails part-way.
    try (var reader = reflectionDb.openProjectSources()) {
      var batch = reader.read(DEFAULT_BATCH_SIZE);
      // An empty batch marks the end of the sources, so a project with no files writes nothing.
      while (!batch.isEmpty()) {
        for (var file : batch) {
          // Each file is written under the archive root plus its own folder. Its content is copied
          // through a stream that is opened and closed separately for every file.
          archiveWriter.writeBinaryAt(root.resolve(file.getFolder()),
              file.getName(),
              true,
              os -> {
                try (InputStream is = file.openStream()) {
                  is.transferTo(os);
                }
              });

        }
        batch = reader.read(DEFAULT_BATCH_SIZE);
      }
    }
  }
}
