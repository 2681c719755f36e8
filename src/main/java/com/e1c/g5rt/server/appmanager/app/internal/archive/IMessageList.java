/*
 * Declares localized texts for archive import and export errors. Each method yields one message,
 * and its @RuString annotation sets the Russian text. Messages is built once by
 * LocalizableFactory.create from this interface and is the shared instance through which the
 * methods are called.
 */
package com.e1c.g5rt.server.appmanager.app.internal.archive;

import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;
import com.e1c.g5.i18n.RuString;
import com.e1c.g5rt.blobstorage.api.ObjectImportError;

@Localizable
public interface IMessageList {
  // formatter:off
  IMessageList Messages = LocalizableFactory.create(IMessageList.class);

  @RuString("Архив имеет неизвестную версию: {0}")
  String unknown_archive_version(int version);

  @RuString("Ошибка импориа журнала событий: описание данных отсутствует")
  String event_log_import_desc_is_missing();

  @RuString("Файл архива поврежден")
  String corrupted_archive_file();

  /**
   * The parameters line up with the numbered placeholders by position: objectCount goes with {0}
   * and entries with {1}.
   */
  @RuString("Не удалось выгрузить {0} объектов двоичных данных - данные недоступны или повреждены: {1}.")
  String binary_data_unavailable(int objectCount, String entries);

  @RuString("Не удалось импортировать {0} объектов двоичных данных - архив содержит только заголовок данных: {1}.")
  String binary_data_import_error_content_not_found(int objectCount, String metadata);

  @RuString("Не удалось импортировать {0} объектов двоичных данных - хеш данных не соответствует метаданным: {1}.")
  String binary_data_import_error_content_signature_mismatch(int objectCount, String metadata);

  @RuString("Не удалось импортировать {0} объектов двоичных данных - хранилище уже содержит данные с другими метаданными: {1}.")
  String binary_data_import_error_metadata_mismatch(int objectCount, String metadata);

  /**
   * Unlike the three messages above, the error kind is passed in as an ObjectImportError and sits
   * at {1}, between the count and the metadata.
   */
  @RuString("Не удалось импортировать {0} объектов двоичных данных - {1}: {2}.")
  String binary_data_import_error(int objectCount, ObjectImportError error, String metadata);

  @RuString("Журнал событий не содержит элементов для экспорта.")
  String eventlog_has_no_events();

  @RuString("Некорректный диапазон дат для экспорта событий.")
  String eventlog_incorrect_export_date_range();

  @RuString("Несовместимые данные запланированных заданий.")
  String scheduled_job_incompatible_data();
  // formatter:on
}
