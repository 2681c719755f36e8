/*
 * Declares the Russian-language text templates that the application manager server uses for its
 * errors and action names. The templates cover conversion, start, export, safepoints, backups,
 * lifecycle transitions and stopping, autostart, the analytics application, version checks,
 * archives, updates and binary data checks. Each method returns the text of its @RuString template
 * with the call's arguments filled in. Callers reach the methods through the shared Messages
 * constant, which LocalizableFactory builds from this interface. A {n} placeholder selects the
 * n-th parameter, counting from zero. Several templates use their placeholders out of declaration
 * order, so reordering parameters changes the wording.
 */
package com.e1c.g5rt.server.appmanager.app.internal;

import com.e1c.g5.i18n.Localizable;
import com.e1c.g5.i18n.LocalizableFactory;
import com.e1c.g5.i18n.RuString;
import com.e1c.g5rt.app.manager.domain.application.ApplicationDataState;
import com.e1c.g5rt.app.manager.domain.application.ApplicationProjectState;
import com.e1c.g5rt.app.manager.domain.application.ApplicationStateType;
import com.e1c.g5rt.app.manager.domain.application.CompoundVersion;
import com.e1c.g5rt.app.manager.domain.application.Version;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.blobstorage.api.ContentStorageId;
import com.e1c.g5rt.blobstorage.api.IContentStorage;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

@Localizable
public interface IMessageList {
    /**
     * Interface fields are implicitly public static final. Messages is therefore a single
     * instance, created when the interface is initialized and shared by all callers. Text is
     * obtained as IMessageList.Messages.someMessage(args), not by implementing the interface.
     */
    IMessageList Messages = LocalizableFactory.create(IMessageList.class);

    /**
     * Names go inside escaped double quotes in the text. {0} takes the first parameter, so passing
     * "Shop" gives a message that names the application "Shop" in quotes.
     */
    @RuString("Невозможно выполнить конвертацию. Приложение \"{0}\" не найдено.")
    String conversion_failed_application_not_found(String applicationName);

    @RuString("Не удалось проверить предусловия конвертации приложения \"{0}\".")
    String cannotCheckConversion(String applicationName);
    
    /**
     * Parameters come in the order expected, then actual, but the text prints {2} (actual) before
     * {1} (expected). For expected A and actual B, it reads state "B", but "A" is expected.
     */
    @RuString("Невозможно конвертировать приложение \"{0}\", т.к. состояние данных приложения \"{2}\", но ожидается \"{1}\".") 
    String cannotConvertNotInNeed(String applicationName, ApplicationDataState expectedDataState, ApplicationDataState actualDataState);

    /**
     * Same swapped layout as cannotConvertNotInNeed: the actual data state {2} is printed first,
     * and the expected state passed before it appears second.
     */
    @RuString("Невозможно запустить приложение \"{0}\", т.к. состояние данных приложения \"{2}\", но ожидается \"{1}\".")
    String cannotStartIncorrectDataState(String applicationName, ApplicationDataState expectedDataState, ApplicationDataState actualDataState);

    @RuString("Не удалось проверить предусловия запуска приложения \"{0}\".")
    String cannotCheckStart(String applicationName);

    /**
     * Project-state counterpart of cannotStartIncorrectDataState, with the same order: expected
     * then actual parameters, printed as actual then expected.
     */
    @RuString("Невозможно запустить приложение \"{0}\", т.к. состояние проекта приложения \"{2}\", но ожидается \"{1}\".")
    String cannotStartIncorrectProjectState(String applicationName, ApplicationProjectState expectedProjectState, ApplicationProjectState actualProjectState);
    
    /**
     * The extension is identified only by a plain String name in {1}. The application name fills
     * {0}.
     */
    @RuString("Неожиданное исключение в расширении жизненного цикла. Методы расширений не должны выбрасывать исключений. Приложение = \"{0}\", расширение = \"{1}\".")
    String lifecycleActionsMustNotThrowExceptions(String applicationName, String extensionName);
    
    @RuString("Не удалось прочитать состояние данных приложения \"{0}\".")
    String cannotLoadApplicationDataState(G5ApplicationId applicationId);
    
    /**
     * Unlike the start and convert checks, parameter order matches the text: actual state {1},
     * then expected {2}. Swapped arguments would invert the sentence with no error raised.
     */
    @RuString("Невозможно экспортировать приложение \"{0}\", т.к. состояние приложения \"{1}\" но ожидается \"{2}\".")
    String cannotExportIncorrectState(String applicationName, ApplicationStateType actualState, ApplicationStateType expectedState);

    @RuString("Конвертация приложения \"{0}\" завершилась ошибкой.")
    String conversionFailed(String applicationName);

    @RuString("Не удалось прочитать состояние проекта приложения \"{0}\".")
    String cannotLoadApplicationProjectState(G5ApplicationId applicationId);
    
    /**
     * Keeps the actual-then-expected order of cannotExportIncorrectState, both in its parameters
     * and in the printed text.
     */
    @RuString("Невозможно сделать контрольную точку для приложения \"{0}\", т.к. состояние приложения \"{1}\", но ожидается \"{2}\".")
    String cannotMakeSafepointIncorrectState(String applicationName, ApplicationStateType actualState, ApplicationStateType expectedState);

    /**
     * Uses "Не удалось", a transition that was attempted and failed. cannotDoTransition below uses
     * "Невозможно", a transition that cannot be done. Both take the source state, then the target.
     */
    @RuString("Не удалось перевести приложение \"{0}\" из состояния \"{1}\" в состояние \"{2}\".")
    String failedToTransit(G5ApplicationId applicationId, ApplicationStateType fromState, ApplicationStateType toState);
    
    @RuString("Невозможно перевести приложение \"{0}\" из состояния \"{1}\" в состояние \"{2}\".")
    String cannotDoTransition(G5ApplicationId applicationId, ApplicationStateType fromState, ApplicationStateType toState);
    
    @RuString("Возникло неожиданное исключение в критической секции.")
    String exceptionInCriticalSection();
    
    @RuString("Резервная копия приложения \"{0}\" не может быть сделана, т.к. приложение не найдено.")
    String cannotBackupApplicationNotFound(G5ApplicationId applicationId);
    
    @RuString("Создание резервной копии приложения \"{0}\" завершилось ошибкой, т.к. приложение не найдено.")
    String backupFailedApplicationNotFound(G5ApplicationId applicationId);
   
    @RuString("Удаление файлов базы данных приложения \"{0}\" завершилось ошибкой, т.к. приложение не найдено.")
    String deleteDatabaseFilesFailed(G5ApplicationId applicationId);

    @RuString("Не удалось обновить приложение \"{0}\".")
    String cannotUpdateApplication(G5ApplicationId applicationId);

    @RuString("Невозможно вызвать сборку мусора для приложения \"{0}\"")
    String cannotPerformGcForApplication(G5ApplicationId applicationId);

    @RuString("Невозможно вызвать реорганизацию хранилища двоичных данных для приложения \"{0}\".")
    String cannotPerformStorageReorganizeForApplication(G5ApplicationId applicationId);

    @RuString("Невозможно выполнить проверку хранилища двоичных данных для приложения \"{0}\".")
    String cannotPerformStorageCheckForApplication(G5ApplicationId applicationId);

    @RuString("Невозможно проверить использование хранилища двоичных данных для приложения \"{0}\".")
    String cannotCheckStorageInUseForApplication(G5ApplicationId applicationId);

    @RuString("Невозможно получить размер хранилища двоичных данных для приложения \"{0}\".")
    String cannotGetStorageSizeForApplication(G5ApplicationId applicationId);

    /**
     * Only the actual state is a parameter. The expected state INITIALIZED is written into the
     * template text, so the message keeps naming it whatever state a caller checked.
     */
    @RuString("Невозможно экспортировать настройки т.к. приложение \"{0}\" в состоянии \"{1}\", но ожидаемое состояние \"INITIALIZED\".")
    String cannotExportSettingsForNotInitialized(G5ApplicationId applicationId, ApplicationStateType actualState);

    // Application lifecycle
    @RuString("Невозможно остановить приложение \"{0}\" старт которого завершился ошибкой.")
    String cannotFailStart(G5ApplicationId applicationId);
    
    /**
     * Together with the next two messages, this describes stop stages. This one announces that a
     * fast stop will be tried. cannotStopApplication reports a plain stop failure.
     * cannotStopFastApplication says no further attempts will be made.
     */
    @RuString("Не удалось остановить приложение \"{0}\". Будет выполнена попытка быстрой остановки.")
    String cannotStopApplicationWithRetry(G5ApplicationId applicationId);

    @RuString("Не удалось остановить приложение \"{0}\".")
    String cannotStopApplication(G5ApplicationId applicationId);

    /**
     * The two literals are joined with + into one compile-time constant. That is what allows a
     * template split over lines inside an annotation value.
     */
    @RuString("Не удалось выполнить быструю остановку приложения \"{0}\". Новые попытки предприниматься не будут." +
            "Возникшие ошибки будут залоггированы повторно.")
     String cannotStopFastApplication(G5ApplicationId applicationId);
    
    /**
     * Parameters come as application, then initial state, while the text names the state {1}
     * before the application {0}.
     */
    @RuString("Не удалось обработать начальное состояние \"{1}\" приложения \"{0}\" при старте сервера.")
    String cannotProcessInitialState(G5ApplicationId applicationId, ApplicationStateType initialState);

    /**
     * The action* messages return lowercase verb phrases with no application or state in them.
     * They fit the opening "Невозможно {0}" of cannotActionIncorrectState, whose first parameter
     * is an action message name.
     */
    @RuString("выполнить сборку мусора в хранилище двоичных данных")
    String actionBinaryDataGc();

    @RuString("включить автоматически запускаемые процессы")
    String actionEnableAutostartingProcesses();

    @RuString("выключить автоматически запускаемые процессы")
    String actionDisableAutostartingProcesses();

    @RuString("записать адрес публикации информационной базы")
    String actionSetV8Url();
    
    @RuString("записать информацию об HTTP API")
    String actionWriteHttpApi();

    /**
     * The whole List of allowed states fills {3} as one argument, so every allowed state appears
     * inside a single quoted slot.
     */
    @RuString("Невозможно {0}, так как приложение \"{1}\" находится в состоянии \"{2}\", но допустимые состояния: \"{3}\".")
    String cannotActionIncorrectState(String actionMessageName, G5ApplicationId applicationId,
                                      ApplicationStateType actualState, List<ApplicationStateType> sufficientStates);

    /**
     * The enable/disable pairs below split autostart failures by scope: all autostarting
     * processes, the scheduled jobs service, or the integration bus service. Each names only the
     * application.
     */
    @RuString("Не удалось включить автоматически запускаемые процессы для приложения \"{0}\".")
    String cannotEnableAutostarting(G5ApplicationId applicationId);

    @RuString("Не удалось отключить автоматически запускаемые процессы для приложения \"{0}\".")
    String cannotDisableAutostarting(G5ApplicationId applicationId);

    @RuString("Не удалось включить автозапуск сервиса запланированных заданий для приложения \"{0}\".")
    String cannotEnableAutostartingScheduledJobs(G5ApplicationId applicationId);

    @RuString("Не удалось отключить автозапуск сервиса запланированных заданий для приложения \"{0}\".")
    String cannotDisableAutostartingScheduledJobs(G5ApplicationId applicationId);

    @RuString("Не удалось включить автозапуск сервиса интеграционной шины для приложения \"{0}\".")
    String cannotEnableAutostartingEsb(G5ApplicationId applicationId);

    @RuString("Не удалось отключить автозапуск сервиса интеграционной шины для приложения \"{0}\".")
    String cannotDisableAutostartingEsb(G5ApplicationId applicationId);

    @RuString("Не удалось найти настройки приложения \"{0}\".")
    String cannotFindSettings(G5ApplicationId applicationId);

    @RuString("Не удалось подключиться к базе данных приложения.")
    String cannotConnectToDb();

    @RuString("Не удалось определить состояние приложения \"{0}\".")
    String cannotFindState(G5ApplicationId applicationId);

    @RuString("Не удалось найти информация о процессе инициализации существующего приложения \"{0}\".")
    String cannotFindProcess(G5ApplicationId applicationId);

    /**
     * Takes the application name as a String. The neighbouring safepoint messages take a
     * G5ApplicationId and a directory Path instead.
     */
    @RuString("Невозможно найти деректорию хранения контрольных точек приложения \"{0}\".")
    String cannotFindManualBackupDirectory(String applicationName);

    /**
     * Parameters come as directory {0}, then application {1}, but the sentence prints the
     * application first.
     */
    @RuString("Контрольная точка для приложения \"{1}\" не найдена в директории \"{0}\".")
    String safepointNotFound(Path directoryPath, G5ApplicationId applicationId);

    /**
     * Parameter order differs from safepointNotFound: safepoint id, then application, then
     * directory, each filling its placeholder in that order.
     */
    @RuString("Контрольная точка {0} для приложения \"{1}\" не найдена в директории \"{2}\".")
    String safepointWithIdNotFound(String safepointId, G5ApplicationId applicationId, Path directoryPath);

    /**
     * foundFiles is a single String, so callers join the found file names before the call. The
     * text wraps that whole string in one pair of quotes.
     */
    @RuString("Для приложения \"{1}\" найдено несколько контольных точек в директории \"{0}\": \"{2}\".")
    String multipleSafepointsFound(Path directoryPath, G5ApplicationId applicationId, String foundFiles);

    /**
     * Takes two application ids: {1} is the one the directory is meant for, and {2} is the one
     * whose archive was found there. {3} is that archive's full name.
     */
    @RuString("Директория \"{0}\" предназначенная для архивов приложения {1} содержит архив приложения {2}. Его полное имя: \"{3}\".")
    String safepointOfWrongApp(Path directoryPath, G5ApplicationId expectedApplicationId, G5ApplicationId foundApplicationId, String suggestedFileName);

    /**
     * The directory comes as a String, not a Path. One message covers three cases: the path exists
     * and is not empty, or it is not a directory.
     */
    @RuString("Каталог \"{0}\" файловой базы данных приложения \"{1}\" существует и не пустой или не является каталогом.")
    String databaseDirNotEmpty(String databaseDir, G5ApplicationId appId);

    @RuString("Не удалось проверить каталог файловой базы данных приложения \"{0}\".")
    String failedToCheckDatabaseDir(G5ApplicationId appId);

    /**
     * The missing archive in temporary storage is identified only by a token, with no application
     * id.
     */
    @RuString("Во временном хранилище не найден архив с источником приложения. Токен \"{0}\".")
    String cannotDownloadArchive(String appToken);

    // Application analytics
    @RuString("Невозможно прочтитать статус данных аналитики для приложения \"{0}\".")
    String cannotReadAnsDataState(G5ApplicationId applicationId);

    /**
     * Same text as cannotReadAnsDataState, plus a sentence saying the application was not found.
     */
    @RuString("Невозможно прочтитать статус данных аналитики для приложения \"{0}\". Приложение не найдено.")
    String cannotReadAnsDataStateNotFound(G5ApplicationId ansApplicationId);

    /**
     * Parameters come as allowed state {1}, then current state {2}, while the text prints the
     * current state before the allowed one. The following data-state messages for the analytics
     * application use this same order.
     */
    @RuString("Невозможно записать адрес публикации информационной базы, т.к. данные приложения аналитики \"{0}\" в состоянии \"{2}\", но допустимые состояния: \"{1}\".")
    String cannotSetV8UrlNotUpToDate(String ansApplicationName, ApplicationDataState allowedState, ApplicationDataState state);

    /**
     * Unlike its neighbours, this checks the application state type rather than the data state.
     * Its parameters follow the text order: actual state {1}, then the allowed list {2}.
     */
    @RuString("Невозможно записать информацию о настройках доступа, т.к. приложение аналитики \"{0}\" в состоянии \"{1}\", но допустимые состояния: \"{2}\".")
    String cannotWriteUserAccessIncorrectState(String ansApplicationName, ApplicationStateType state, List<ApplicationStateType> allowedStates);

    @RuString("Невозможно записать информацию о настройках доступа, т.к. данные приложения аналитики \"{0}\" в состоянии \"{2}\", но допустимые состояния: \"{1}\".")
    String cannotWriteUserAccessNotUpToDate(String ansApplicationName, ApplicationDataState allowedState, ApplicationDataState state);

    @RuString("Невозможно записать настройки подключения, т.к. данные приложения аналитики \"{0}\" в состоянии \"{2}\", но допустимые состояния: \"{1}\".")
    String cannotWriteConnectionSettingsNotUpToDate(String ansApplicationName, ApplicationDataState allowedState, ApplicationDataState state);

    @RuString("Невозможно прочитать настройки подключения, т.к. данные приложения аналитики \"{0}\" в состоянии \"{2}\", но допустимые состояния: \"{1}\".")
    String cannotReadConnectionSettingsNotUpToDate(String ansApplicationName, ApplicationDataState allowedState, ApplicationDataState current);

    @RuString("Невозможно записать информацию об HTTP API, так как данные приложения аналитики \"{0}\" в состоянии \"{2}\", но допустимые состояния: \"{1}\".")
    String cannotRegisterApiClientNotUpToDate(String ansApplicationName, ApplicationDataState allowedState, ApplicationDataState state);

    // Management actions
    @RuString("Невозможно выполнить операцию \"{0}\" для приложения {1}, так как оно находится в состоянии \"{2}\".")
    String cannotDoOperationInState(String operationName, String applicationName, ApplicationStateType actualState);
    
    // Version management
    @RuString("Указанная версия {1} приложения {0} не соответствует текущей версии {2}.")
    String incorrectApplicationVersion(String applicationName, CompoundVersion specifiedVersion, CompoundVersion currentVersion);

    /**
     * Specified version {1} comes before current version {2}. This message and the
     * external-settings one take Version, while incorrectApplicationVersion takes CompoundVersion.
     * The event log variant takes no version values at all.
     */
    @RuString("Указанная версия {1} внутренних настроек приложения {0} не соответствует текущей версии {2}.")
    String incorrectApplicationInstanceVersion(String applicationName, Version specifiedVersion, Version currentVersion);

    @RuString("Указанная версия {1} внешних настроек приложения {0} не соответствует текущей версии {2}.")
    String incorrectApplicationExternalVersion(String applicationName, Version specifiedVersion, Version currentVersion);

    @RuString("Указанная версия настроек журнала событий для приложения {0} не соответствует текущей версии.")
    String incorrectEventlogSettingsVersion(String applicationName);

    // Other exceptions
    @RuString("Неожиданное исключение при выполнении операции над приложением \"{0}\".")
    String applicationOperationException(G5ApplicationId applicationId);

    /**
     * Names the missing storage by its UUID in {1}, next to the application id in {0}.
     */
    @RuString("Приложение \"{0}\" не содержит хранилище \"{1}\".")
    String applicationStorageNotFound(G5ApplicationId applicationId, UUID storageId);

    // Archives
    @RuString("Архив не является архивом приложения. Не найден файл info.json.")
    String archHasNoInfoJson();

    /**
     * Rejects an application archive whose info.json entry is a directory. archHasNoInfoJson
     * covers the case where the entry is absent.
     */
    @RuString("Архив не является архивом приложения. info.json - директория.")
    String infoJsonIsADirectory();

    /**
     * The reverse check for project archives: an info.json entry here means the archive looks like
     * an application export, so it is rejected as a project.
     */
    @RuString("Архив не является архивом проекта приложения. Архив содержит файл info.json и предположительно является экспортом приложения.")
    String infoJsonIsPresentInAppArch();

    /**
     * {0} is the full name of a single file left after a failed import.
     * failedToCleanupAppSourceFiles below takes a directory name instead.
     */
    @RuString("Не удалось удалить файл после неудачного импорта приложения: {0}.")
    String failedToDeleteAppSourceFile(String fullName);

    @RuString("Не удалось проверить и удалить неиспользуемые файлы в директории {0}.")
    String failedToCleanupAppSourceFiles(String fullName);

    // Other values/Internal errors
    @RuString("{0} определяет действие для стандартной остановки, но не определяет действие для быстрой остановки" +
            " (или наоборот). Должны быть определены оба действия или ни одно из них.")
    String inconsistentStopStopFast(String providerClassName);

    @RuString("Не удалось запустить приложение \"{0}\".")
    String embeddedNotRun(String applicationName);

    /**
     * The reapply and update rejections take the blocking state as a parameter. It is a data state
     * here and in cannotUpdateConfNeedsConversion, and a project state in
     * cannotReapplyNeedsUpdate.
     */
    @RuString("Невозможно переприменить проект приложения \"{0}\", данные которого находятся в состоянии \"{1}\".")
    String cannotReapplyNeedsConversion(String applicationName, ApplicationDataState dataNeedsConversion);

    @RuString("Невозможно переприменить проект приложения \"{0}\", которое находится в состоянии \"{1}\".")
    String cannotReapplyNeedsUpdate(String applicationName, ApplicationProjectState needsUpdate);

    @RuString("Невозможно обновить приложение \"{0}\", данные которого находятся в состоянии \"{1}\".")
    String cannotUpdateConfNeedsConversion(String applicationName, ApplicationDataState dataNeedsConversion);

    @RuString("Не удалось очистить результаты неудавшегося динамического обновления приложения \"{0}\".")
    String cannotCancelFailedDynamicApply(String applicationName);

    @RuString("Нет подготовленного обновления.")
    String thereIsNoPreparedUpdateExist();
    
    @RuString("Не удалось найти список пользователей \"{0}\".")
    String cannotFindUserList(String userListId);

    @RuString("\"{0}\" не будет запущена, так как версия сервера не совместима с версией приложения.")
    String consoleManagementNotRunAsServerVersionNotCompatibleWithVersionApp(String applicationName);

    /**
     * Both unregister refusals take their reason as a plain String: the local object storage id
     * here, or the database type in the next message.
     */
    @RuString("Операция отмены регистрации не поддерживается для приложения \"{0}\" с локальным хранилищем двоичных данных \"{1}\".")
    String unregisterIsNotSupportedForAppWithLocalObjectStorage(String applicationName, String objectStorageId);
    
    @RuString("Операция отмены регистрации не поддерживается для приложения \"{0}\" c типом базы данных приложения \"{1}\".")
    String unregisterIsNotSupportedForAppWithDb(String applicationName, String dbType);

    @RuString("Невозможно получить версию внешних настроек для приложения \"{0}\".")
    String cantAccessExternalVersion(String applicationName);

    @RuString("Не указана версия внешних настроек для приложения \"{0}\".")
    String externalVersionNotSpecified(String applicationName);
    
    /**
     * This message and preparationFailure take no parameters, so the text names neither the
     * application nor the failed step.
     */
    @RuString("Сбой обновления в предыдущем запуске сервера.")
    String rollbackDueToPreviousFailure();

    @RuString("Сбой обновления из-за невозможности выполнить подготовительные операции.")
    String preparationFailure();

    /**
     * Only the application id is filled in. The failing lifecycle operation is not part of the
     * text.
     */
    @RuString("Ошибка при выполнении операции жизненного цикла приложения {0}.")
    String applicationLifecycleOperationException(G5ApplicationId applicationId);

    /**
     * This message and unknownExceptionInConcluding take no parameters. They separate an unknown
     * failure before a lifecycle transition from one while completing it.
     */
    @RuString("Неизвестная ошибка при подготовке к переходу по жизненному циклу.")
    String unknownExceptionInPreliminary();

    @RuString("Неизвестная ошибка при попытке завершить переход по жизщненному циклу.")
    String unknownExceptionInConcluding();

    @RuString("Подготовленное обновление для приложения \"{0}\" не найдено.")
    String preparedUpdateNotFound(G5ApplicationId applicationId);

    @RuString("Проверка метаданных для приложения \"{0}\" заврешилась сбоем.")
    String cannotValidateApplication(G5ApplicationId applicationId);

    @RuString("База данных приложения \"{0}\" недоступна.")
    String appDbUnavailable(G5ApplicationId applicationId);

    @RuString("Подготовка обновления приложения \"{0}\" заврешилась сбоем.")
    String failedToPrepareApplicationUpdate(G5ApplicationId applicationId);

    @RuString("Обновление приложения \"{0}\" заврешилось сбоем.")
    String failedToUpdateApplication(G5ApplicationId applicationId);

    @RuString("Не удалось получить информацию о приложении \"{0}\".")
    String failedToGetApplicationInfo(G5ApplicationId applicationId);

    // Binary data checks
    @RuString("Объектное хранилище недоступно - хранилище: {0} ({1})")
    String storageNotAvailable(IContentStorage storage, ContentStorageId storageId);

    /**
     * The blob check messages share a layout: blob id {0}, the storage object {1}, its
     * ContentStorageId {2} and the file name {3}. The storage object itself is formatted into the
     * text.
     */
    @RuString("Двоичный объект не найден в хранилище - id: {0}, хранилище: {1} ({2}), файл: {3}")
    String blobNotFoundInStorage(String blobId, IContentStorage storage, ContentStorageId storageId, String fileName);

    @RuString("Хеш-сумма двоичного объекта не соответствует метаданным - id: {0}, хранилище: {1} ({2}), файл: {3}")
    String blobSignatureNotEqualMetadata(String blobId, IContentStorage storage, ContentStorageId storageId, String fileName);

    /**
     * Adds the blob's long length as {4} after the shared blob-id, storage and file fields.
     */
    @RuString("Размер двоичного объекта не соответствует метаданным - id: {0}, хранилище: {1} ({2}), файл: {3}, размер: {4}")
    String blobLengthNotEqualMetadata(String blobId, IContentStorage storage, ContentStorageId storageId, String fileName, long length);

    /**
     * errorMessage carries the failure's text as a String in {4}, so callers pass a message, not
     * the exception.
     */
    @RuString("Произошла ошибка при проверке двоичного объекта - id: {0}, хранилище: {1} ({2}), файл: {3}, ошибка: {4}")
    String blobCheckError(String blobId, IContentStorage storage, ContentStorageId storageId, String fileName, String errorMessage);

    /**
     * Entity blob messages pair each name with its type in parentheses: entity {0} ({1}), property
     * {2} ({3}) and key {4} ({5}), with the object id in {6}.
     */
    @RuString("Двоичный объект сущности не найден в хранилище - сущность: {0} ({1}), реквизит: {2} ({3}), ключ: {4} ({5}), id объекта: {6}")
    String entityBlobNotFoundInStorage(String entityName, String entityType, String propertyName, String propertyType,
            String key, String keyType, String objectId);

    @RuString("Хеш-сумма двоичного объекта сущности не соответствует метаданным - сущность: {0} ({1}), реквизит: {2} ({3}), ключ: {4} ({5}), id объекта: {6}")
    String entityBlobSignatureNotEqualMetadata(String entityName, String entityType, String propertyName, String propertyType,
            String key, String keyType, String objectId);

    /**
     * Unlike the two messages above, the key has no type here. {6} is the boolean exists, printed
     * as its value.
     */
    @RuString("Не найдена ссылка на сущность - сущность: {0} ({1}), реквизит: {2} ({3}), ключ: {4}, id объекта: {5}, существует: {6}")
    String entityBlobPersistentReferenceNotFound(String entityName, String entityType, String propertyName, String propertyType,
            String key, String objectId, boolean exists);

    /**
     * Same parameters as entityBlobPersistentReferenceNotFound, but it reports the reverse case: a
     * reference whose entity was not found.
     */
    @RuString("Не найдена сущность для ссылки - сущность: {0} ({1}), реквизит: {2} ({3}), ключ: {4}, id объекта: {5}, существует: {6}")
    String persistentReferenceEntityNotFound(String entityName, String entityType, String propertyName, String propertyType,
            String key, String objectId, boolean exists);
}
