/*
 * Rebuilds an application from an unpacked archive: it fills a newly initialized database and then
 * the services around it. importApplication runs a fixed sequence. It reads the manifest version
 * and turns info.json into merged settings and an archive descriptor. It then initializes the
 * schema, opens a reflection session, and loads source files, metadata, the restructure, binary
 * data, view data, scheduled jobs, integration bus data, the event log and analytics. The archive
 * version decides which late steps run: ESB data needs version 5 or later, old analytics migration
 * runs up to version 6, and analytics import needs version 7 or later. File reads go through
 * readWithFunction or readWithConsumer, which turn IOException into UncheckedIOException;
 * importApplication then wraps that in ApplicationImportException.
 */
package com.e1c.g5rt.server.appmanager.app.internal.archive;

import com.e1c.chassis.app.instance.api.IInstance;
import com.e1c.g5.datalayer.IG5DataLayer;
import com.e1c.g5.runtime.core.appreflection.runtime.espi.MetadataEntry;
import com.e1c.g5.runtime.core.context.rapi.ApplicationId;
import com.e1c.g5.runtime.core.context.rapi.ApplicationContext2;
import com.e1c.g5.runtime.core.context.rapi.ClientContext;
import com.e1c.g5.runtime.core.designtime.espi.SourceFile;
import com.e1c.g5rt.ans.core.designtime.common.AnalyticsStorage;
import com.e1c.g5rt.ans.core.designtime.common.AnalyticsStorageCreator;
import com.e1c.g5rt.app.manager.domain.application.AnsApplicationSettings;
import com.e1c.g5rt.app.manager.domain.application.AnsApplicationSettings.AnsApplicationSettingsBuilder;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSettings;
import com.e1c.g5rt.app.manager.domain.application.DefaultApplicationSettings;
import com.e1c.g5rt.app.manager.domain.application.DefaultApplicationSettings.DefaultApplicationSettingsBuilder;
import com.e1c.g5rt.app.manager.domain.application.EmbeddedApplicationSettings;
import com.e1c.g5rt.app.manager.domain.application.EmbeddedApplicationSettings.EmbeddedApplicationSettingsBuilder;
import com.e1c.g5rt.app.manager.domain.application.Version;
import com.e1c.g5rt.appengine.application.server.rapi.ApplicationRapi;
import com.e1c.g5rt.appengine.application.server.rapi.reflection.ArchiveDescriptor;
import com.e1c.g5rt.appengine.application.server.rapi.reflection.BinaryDataSession;
import com.e1c.g5rt.appengine.application.server.rapi.reflection.LastProjectInfo;
import com.e1c.g5rt.appengine.application.server.rapi.reflection.ReflectionDatabase;
import com.e1c.g5rt.appengine.application.server.rapi.reflection.ReflectionSession;
import com.e1c.g5rt.appengine.application.server.rapi.reflection.ViewDataIndex;
import com.e1c.g5rt.appengine.application.server.rapi.reflection.ViewDataReader;
import com.e1c.g5rt.appengine.application.server.rapi.reflection.ViewDataSession;
import com.e1c.g5rt.appengine.application.server.rapi.reflection.ViewDataStream;
import com.e1c.g5rt.appengine.application.server.rapi.reflection.ViewDescriptor;
import com.e1c.g5rt.appengine.core.variant.shared.application.ArchiveVersion;
import com.e1c.g5rt.appengine.core.variant.shared.application.ArchiveVersion.Versions;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.blobstorage.api.IBinaryDataImporter;
import com.e1c.g5rt.blobstorage.serialization.BinaryDataImportException;
import com.e1c.g5rt.bytes.ByteString;
import com.e1c.g5rt.datalayer.database.IDatabaseConnectionsManager;
import com.e1c.g5rt.datalayer.database.StringDatabaseConnectionInfo;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationImportException;
import com.e1c.g5rt.server.appmanager.app.internal.TransactionalOperationsBase;
import com.e1c.g5rt.server.appmanager.archive.ArchiveAccess;
import com.e1c.g5rt.server.appmanager.repo.external.api.IAllowedAuthsSerializer;
import com.e1c.g5rt.server.appmanager.repo.external.api.IApplicationExternalSettingsRepository;
import com.e1c.g5rt.server.appengine.context.ApplicationContextFactory;
import com.e1c.g5rt.server.operations.OperationContext;
import com.e1c.g5rt.server.service.esb.common.EsbService;
import com.e1c.g5rt.server.service.eventlog.EventLogService;
import com.e1c.g5rt.server.service.eventlog.EventLogSource;
import com.e1c.g5rt.utils.common.G5Preconditions;
import com.e1c.g5rt.utils.common.io.IOUtils;
import com.e1c.g5rt.utils.common.time.ITimeService;
import com.e1c.g5rt.utils.crypto.CryptoUtils;
import com.e1c.g5rt.utils.crypto.G5AesSivKey;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Iterators;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.SneakyThrows;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.threeten.bp.ZoneId;

/**
 * Imports application from archive file
 */
@Component("AppManager.G5ApplicationImporter")
public final class ApplicationArchiveImporter extends TransactionalOperationsBase {

	/**
	 * Entry names resolved against the archive root through ArchiveAccess. DATA_DIR holds either
	 * DATABASE_FILE or the two index files plus per-view files that importArchiveViews reads.
	 */
	static final String DATA_DIR = "data";
	static final String DATABASE_FILE = "database.db";
	static final String METADATA_DIR = "metadata";
	static final String SCHEDULED_JOBS_DIR = "scheduled-jobs";
	static final String ESB_DATA_FILE = "esb_data.xml";
	static final String INFO_FILE = "info.json";
	static final String EVENT_LOG_JSON_FILE = "event_log.json";
	static final String EVENT_LOG_DIR = "event_log";
	static final String ARCHIVE_INFO_FILE = "archive_info.json";
	static final String MANIFEST_FILE = "manifest.json";
	static final String ANALYTICS_DIR = "analytics";

	// Archive info map keys
	static final String FORMAT_KEY = "format";
	/**
	 * Keys of info.json, which is read as a flat string map by applySettingsFromMap. Only the
	 * DefaultApplicationSettings branch reads the dev, debug, auth, autostart, upload and time
	 * zone keys.
	 */
	static final String DISPLAY_NAME_KEY = "displayName";
	static final String DESCRIPTION_KEY = "description";
	static final String DEV_MODE_KEY = "devMode";
	static final String DEBUG_MODE_KEY = "debugModeEnabled";
	static final String ALLOWED_AUTHS_KEY = "allowedAuths";
	static final String AUTOSTARTING_PROCESSES_KEY = "autostartingProcessesEnabled";
	static final String AUTOSTARTING_SCHEDULED_JOBS_KEY = "autostartingScheduledJobsEnabled";
	static final String AUTOSTARTING_ESB_KEY = "autostartingEsbEnabled";
	static final String ANONYMOUS_USER_BINARY_DATA_KEY_NAME = "anonymousUserBinaryDataKey";
	static final String DEFAULT_LOCALE_KEY = "defaultLocale";
	static final String TIME_ZONE_KEY = "timeZone";
	static final String BINARY_DATA_KEY = "binaryData";
	static final String MAX_DATA_UPLOAD_SIZE_KEY = "maxDataUploadSize";
	static final String ANONYMOUS_USER_DATA_UPLOAD_ENABLED_KEY = "anonymousUserDataUploadEnabled";
	static final String V8_URL_KEY = "v8Url";
	/**
	 * Primary keys for LastProjectInfo; lookupWithFallback pairs each of them with the matching
	 * LAST_CFG key below.
	 */
	static final String LAST_PROJECT_ID_KEY = "lastProjectId";
	static final String LAST_PROJECT_TITLE_KEY = "lastProjectTitle";
	static final String LAST_PROJECT_DEVELOPER_KEY = "lastProjectDevelpoer";
	static final String LAST_PROJECT_VERSION_KEY = "lastProjectVersion";
	static final String LAST_PROJECT_HASH_KEY = "lastProjectHash";
	// Fallback keys, read when the corresponding project keys are absent
	static final String LAST_CFG_ID_KEY = "lastCfgId";
	static final String LAST_CFG_TITLE_KEY = "lastCfgTitle";
	static final String LAST_CFG_DEVELOPER_KEY = "lastCfgDevelpoer";
	static final String LAST_CFG_VERSION_KEY = "lastCfgVersion";
	static final String LAST_CFG_HASH_KEY = "lastCfgHash";
	/**
	 * Read directly with no fallback key, so an absent key yields null in LastProjectInfo.
	 */
	static final String LAST_COMPATIBILITY_MODE_KEY = "lastCompatibilityMode";
	static final String LAST_LOCALIZATION_LANGUAGES_KEY = "lastLocalizationLanguages";
	static final String LAST_DEFAULT_LANGUAGE_KEY = "lastDefaultLanguage";

	/**
	 * Key in archive_info.json holding the event log item count as text; when it is absent the
	 * count is 0 and importEventLog stops early.
	 */
	static final String EVENT_LOG_ITEMS_KEY = "event_log_items";

	/**
	 * Source files and metadata entries reach the session in lists of at most this size; for
	 * example, 2500 files give calls of 1000, 1000 and 500.
	 */
	private static final int BATCH_SIZE = 1000;
	/**
	 * ProgressIterator calls advanceProgress once per this many elements pulled.
	 */
	private static final int PROGRESS_INTERVAL = 10000;
	private static final int PAGE_SIZE = 1000;

	/**
	 * One mapper shared by the manifest, info.json and archive_info.json reads; it is only used
	 * for reading.
	 */
	private final ObjectMapper jsonMapper = new ObjectMapper();

	@Autowired
	private ApplicationRapi applicationServerApi;

	@Autowired
	private ApplicationContextFactory contextFactory;

	@Autowired
	private IInstance instance;

	@Autowired
	private IG5DataLayer dataLayer;

	@Autowired
	private EsbService esbService;

	@Autowired
	private EventLogService eventLogService;

	@Autowired
	private IApplicationExternalSettingsRepository externalSettingsRepository;

	@Autowired
	private ITimeService timeService;

	@Autowired
	private IDatabaseConnectionsManager dbConnectionsManager;

	@Autowired
	private IAllowedAuthsSerializer allowedAuthsSerializer;

	@Autowired
	private ScheduledJobImporter scheduledJobImporter;

	/**
	 * Imports application from archive. I/O errors are reported as {@link ApplicationImportException}.
	 *
	 * @param settings Application settings.
	 * @param archive Application archive.
	 * @param context Operation context.
	 */
	void importApplication(final ApplicationSettings settings, final ArchiveAccess archive,
			final OperationContext context) {
		try {
			final ClientContext clientContext = contextFactory.createClientContext(
					settings.applicationId().serializeToString(),
					settings.database().connectionString());
			final ApplicationId applicationId = contextFactory.toApplicationId(settings.applicationId());

			// The version is read before anything else, but only the ESB, analytics migration and
			// analytics import steps consume it.
			final Versions archiveVersion = readArchiveVersion(context, archive);
			// Besides building the descriptor, importInfo writes the merged settings to the
			// external settings repository, and this happens before the schema is initialized.
			final ImportParams params = importInfo(context, settings, archive);

			context.reportStatus(() -> "Initializing database for application.");
			// The schema must exist before openReflectionDatabase, so initialization runs first,
			// using the schema descriptor derived from the archive format.
			applicationServerApi.initializer().initialize(settings.publicationUri(),
					params.archiveDescriptor.getSchemaDescriptor(), applicationId, clientContext);

			final ReflectionDatabase db = applicationServerApi.openReflectionDatabase(applicationId, clientContext);
			final ReflectionSession session = db.openSession();
			// The session config comes from the archive descriptor and is set before any source
			// file or metadata is added.
			session.setSessionConfig(params.archiveDescriptor.getSessionConfig());

			// Order: sources and metadata are added, restructure runs, and only then are binary
			// data and view data written into the database.
			importSourceFiles(context, session, archive);
			importMetadata(context, session, archive);
			restructureDatabase(context, session);
			// Skipped only when info.json has binaryData equal to "0"; an absent key still
			// triggers the import.
			if (params.hasBinaryData) {
				importBinaryData(context, db, archive);
			}
			importApplicationData(context, db, archive);
			importScheduledJobs(context, settings, archive);
			importIntegrationBus(context, applicationId, archive, archiveVersion);
			importEventLog(context, settings.applicationId(), archive);

			// The version checks make these two steps exclusive: versions up to 6 migrate, and
			// versions 7 and later import, so exactly one of them runs.
			migrateOldAnalytics(context, clientContext, applicationId, settings, archiveVersion);
			importAnalytics(context, clientContext, archive, archiveVersion);
		} catch (IOException | UncheckedIOException e) {
			// Only I/O failures are wrapped here; an ApplicationImportException or other runtime
			// exception from a step passes through unchanged.
			throw new ApplicationImportException(e);
		}
	}

	/**
	 * A manifest that cannot be opened or parsed falls back to VERSION_0 with a warning. A
	 * manifest that parses but carries an unknown number stops the import.
	 */
	private Versions readArchiveVersion(final OperationContext context, final ArchiveAccess archive) {
		context.reportStatus(() -> "Reading manifest");
		final Path manifestFile = archive.resolve(MANIFEST_FILE);
		ArchiveInfo manifest;
		try {
			manifest = readWithFunction(manifestFile, stream -> {
				return jsonMapper.readValue(stream, ArchiveInfo.class);
			});
		} catch (final UncheckedIOException e) {
			ApplicationArchiveManager.importLogger.warn(
					"Using oldest archive version because archive manifest reading error: {}", e.getMessage()); //$NON-NLS-1$
			return ArchiveVersion.Versions.VERSION_0;
		}
		// For example, a manifest with version 5 maps to VERSION_5: ESB data is imported, old
		// analytics are migrated, and the analytics directory is ignored.
		final int versionNumber = manifest.getVersion();
		if (!ArchiveVersion.isKnown(versionNumber)) {
			throw new ApplicationImportException(IMessageList.Messages.unknown_archive_version(versionNumber));
		}
		return ArchiveVersion.fromNumber(versionNumber);
	}

	private static void restructureDatabase(final OperationContext context, final ReflectionSession session) {
		context.reportStatus(() -> "Restructuring database");
		session.restructure();
	}

	/**
	 * Walks the src tree. Each regular file becomes a SourceFile whose path is relative to src and
	 * whose content is held in memory.
	 */
	private static void importSourceFiles(final OperationContext context, final ReflectionSession session,
			final ArchiveAccess archive) {
		context.reportStatus(() -> "Importing source files");
		final Path src = archive.resolve("src");
		// partition is lazy, so files are read only as each batch of BATCH_SIZE is pulled by
		// forEachRemaining.
		final Iterator<List<SourceFile>> files = Iterators.partition(
				PathWalker.walk(src).filter(file -> Files.isRegularFile(file)).map(file -> {
					final ByteString bytes = readByteString(file);
					final String path = src.relativize(file).toString();
					// The supplier hands out a new stream over the same in-memory bytes each time
					// it is called.
					return new SourceFile(path, bytes::newInput, bytes.size());
				}).iterator(), BATCH_SIZE);
		files.forEachRemaining(session::addSourceFiles);
	}

	@SneakyThrows
	private static void importMetadata(final OperationContext context, final ReflectionSession session,
			final ArchiveAccess archive) {
		context.reportStatus(() -> "Importing metadata");
		final Path metadataRootDir = archive.resolve(METADATA_DIR);
		// Each direct subdirectory of the metadata directory is one storage; its name is used only
		// for the debug log.
		try (Stream<Path> directoriesStream = Files.list(metadataRootDir)) {
			final List<Path> metadataDirectories = directoriesStream //
					.filter(Files::isDirectory) //
					.filter(directory -> !directory.equals(metadataRootDir)) //
					.collect(Collectors.toList());
			// No storage directories means nothing is added and no progress is reported.
			if (metadataDirectories.isEmpty()) {
				return;
			}
			final Iterator<List<MetadataEntry>> files = Iterators.partition(
					metadataDirectories.stream().flatMap(it -> {
						final String storageId = it.getFileName().toString();
						ApplicationArchiveManager.importLogger.debug("Importing metadata storage {}", storageId); //$NON-NLS-1$
						return PathWalker.walk(it).filter(file -> Files.isRegularFile(file)).map(file -> {
							final ByteString bytes = readByteString(file);
							// The entry path is the file's parent directory relative to the
							// storage, unescaped, and the file name is dropped. For example,
							// metadata/s1/a/b/x gives "a/b" after unescaping, so files in one
							// directory share a path.
							final String path = FileNameEscaper.unescapeFileName(
									it.relativize(file.getParent()).toString());
							return new MetadataEntry(path, bytes);
						});
					}).iterator(), BATCH_SIZE);
			files.forEachRemaining(it -> {
				ApplicationArchiveManager.importLogger.debug("Importing metadata storage page, with {} elements.", //$NON-NLS-1$
						Integer.valueOf(it.size()));
				session.addMetadata(it);
				// Progress advances by the size of each batch, so the total equals the number of
				// metadata files.
				context.advanceProgress(it.size());
			});
		}
	}

	/**
	 * Parses info.json into settings and an ImportParams. The settings write to the repository is
	 * a side effect of this read.
	 */
	private ImportParams importInfo(final OperationContext context, final ApplicationSettings settings,
			final ArchiveAccess archive) {
		context.reportStatus(() -> "Import info");
		try {
			return readWithFunction(archive.resolve(INFO_FILE), stream -> {
				final Map<String, String> infoMap = jsonMapper.readValue(stream, HashMap.class);

				final String formatString = infoMap.get(FORMAT_KEY);
				final String binaryDataValue = infoMap.get(BINARY_DATA_KEY);
				// An absent format key means format 1; a non-numeric value throws
				// NumberFormatException.
				final int format = formatString == null ? 1 : Integer.parseInt(formatString);

				ApplicationSettings newSettings = applySettingsFromMap(settings, infoMap);
				externalSettingsRepository.write(newSettings);

				// Worked case: an absent key gives null, !"0".equals(null) is true, and binary
				// data is imported.
				final boolean hasBinaryData = !"0".equals(binaryDataValue); //$NON-NLS-1$

				LastProjectInfo lastProjectInfo = buildLastProjectInfo(infoMap);

				return new ImportParams(
						new ArchiveDescriptor(com.e1c.g5rt.appengine.core.variant.shared.application.ArchiveFormat.of(format),
								lastProjectInfo),
						hasBinaryData);
			});
		} catch (final UncheckedIOException e) {
			// A missing info file fails the open, before the function runs.
			if (e.getCause() instanceof NoSuchFileException) {
				throw new ApplicationImportException(IMessageList.Messages.corrupted_archive_file());
			}
			// Other I/O failures are rethrown, and importApplication converts them.
			throw e;
		}
	}

	/**
	 * Five of the fields use the LAST_PROJECT key and fall back to the LAST_CFG key; the last
	 * three have no fallback.
	 */
	private LastProjectInfo buildLastProjectInfo(final Map<String, String> infoMap) {
		return new LastProjectInfo(
				lookupWithFallback(LAST_PROJECT_ID_KEY, LAST_CFG_ID_KEY, infoMap),
				lookupWithFallback(LAST_PROJECT_TITLE_KEY, LAST_CFG_TITLE_KEY, infoMap),
				lookupWithFallback(LAST_PROJECT_DEVELOPER_KEY, LAST_CFG_DEVELOPER_KEY, infoMap),
				lookupWithFallback(LAST_PROJECT_VERSION_KEY, LAST_CFG_VERSION_KEY, infoMap),
				lookupWithFallback(LAST_PROJECT_HASH_KEY, LAST_CFG_HASH_KEY, infoMap),
				infoMap.get(LAST_COMPATIBILITY_MODE_KEY),
				infoMap.get(LAST_LOCALIZATION_LANGUAGES_KEY),
				infoMap.get(LAST_DEFAULT_LANGUAGE_KEY));
	}

	/**
	 * Returns the primary value unless it is null, which covers both an absent key and an explicit
	 * null. For example, {lastCfgId: "x"} gives "x" for the id, and the primary value wins when
	 * both keys are present.
	 */
	private String lookupWithFallback(final String primaryKey, final String fallbackKey,
			final Map<String, String> infoMap) {
		String value = infoMap.get(primaryKey);
		if (value == null) {
			value = infoMap.get(fallbackKey);
		}
		return value;
	}

	/**
	 * Chooses a builder by the concrete settings type and seeds it with the current settings, so
	 * any optional key missing from infoMap keeps its existing value. Any other type throws
	 * UnsupportedOperationException from inside the info.json read.
	 */
	private ApplicationSettings applySettingsFromMap(final ApplicationSettings settings,
			final Map<String, String> infoMap) {
		if (settings instanceof AnsApplicationSettings) {
			final AnsApplicationSettingsBuilder builder = AnsApplicationSettings
					.builder((AnsApplicationSettings) settings);
			if (infoMap.containsKey(DESCRIPTION_KEY)) {
				builder.setDescription(infoMap.get(DESCRIPTION_KEY));
			}
			if (infoMap.containsKey(DISPLAY_NAME_KEY)) {
				builder.setDisplayName(infoMap.get(DISPLAY_NAME_KEY));
			}
			if (infoMap.containsKey(DEFAULT_LOCALE_KEY)) {
				builder.setDefaultLocale(infoMap.get(DEFAULT_LOCALE_KEY));
			}
			if (infoMap.containsKey(ANONYMOUS_USER_BINARY_DATA_KEY_NAME)) {
				// The stored string is turned back into a key with
				// G5AesSivKey.deserializeFromString.
				builder.setAnonymousUserBinaryDataKey(G5AesSivKey
						.deserializeFromString(infoMap.get(ANONYMOUS_USER_BINARY_DATA_KEY_NAME)));
			}
			if (infoMap.containsKey(V8_URL_KEY)) {
				builder.setV8Url(infoMap.get(V8_URL_KEY));
			}
			// Every branch replaces the external version with one built from the application id.
			builder.setExternalVersion(new Version("ApplicationSettings", settings.applicationId()));
			return builder.build();
		} else if (settings instanceof EmbeddedApplicationSettings) {
			final EmbeddedApplicationSettingsBuilder builder = EmbeddedApplicationSettings
					.builder((EmbeddedApplicationSettings) settings);
			if (infoMap.containsKey(DESCRIPTION_KEY)) {
				builder.setDescription(infoMap.get(DESCRIPTION_KEY));
			}
			if (infoMap.containsKey(DISPLAY_NAME_KEY)) {
				builder.setDisplayName(infoMap.get(DISPLAY_NAME_KEY));
			}
			if (infoMap.containsKey(DEFAULT_LOCALE_KEY)) {
				builder.setDefaultLocale(infoMap.get(DEFAULT_LOCALE_KEY));
			}
			if (infoMap.containsKey(ANONYMOUS_USER_BINARY_DATA_KEY_NAME)) {
				builder.setAnonymousUserBinaryDataKey(G5AesSivKey
						.deserializeFromString(infoMap.get(ANONYMOUS_USER_BINARY_DATA_KEY_NAME)));
			}
			builder.setExternalVersion(new Version("ApplicationSettings", settings.applicationId()));
			return builder.build();
		} else if (settings instanceof DefaultApplicationSettings) {
			final DefaultApplicationSettingsBuilder builder = DefaultApplicationSettings
					.builder((DefaultApplicationSettings) settings);
			if (infoMap.containsKey(DESCRIPTION_KEY)) {
				builder.setDescription(infoMap.get(DESCRIPTION_KEY));
			}
			if (infoMap.containsKey(DISPLAY_NAME_KEY)) {
				builder.setDisplayName(infoMap.get(DISPLAY_NAME_KEY));
			}
			if (infoMap.containsKey(DEFAULT_LOCALE_KEY)) {
				builder.setDefaultLocale(infoMap.get(DEFAULT_LOCALE_KEY));
			}
			if (infoMap.containsKey(ANONYMOUS_USER_BINARY_DATA_KEY_NAME)) {
				builder.setAnonymousUserBinaryDataKey(G5AesSivKey
						.deserializeFromString(infoMap.get(ANONYMOUS_USER_BINARY_DATA_KEY_NAME)));
			}
			if (infoMap.containsKey(DEV_MODE_KEY)) {
				builder.setDevMode(Boolean.parseBoolean(infoMap.get(DEV_MODE_KEY)));
			}
			// The combined key sets both autostart flags. It is applied first, so the specific
			// keys below override it; for example, processes=true and esb=false give scheduled
			// jobs true and ESB false.
			if (infoMap.containsKey(AUTOSTARTING_PROCESSES_KEY)) {
				final Boolean value = Boolean.valueOf(infoMap.get(AUTOSTARTING_PROCESSES_KEY));
				builder.setAutostartingScheduledJobsEnabled(value);
				builder.setAutostartingEsbEnabled(value);
			}
			if (infoMap.containsKey(AUTOSTARTING_SCHEDULED_JOBS_KEY)) {
				builder.setAutostartingScheduledJobsEnabled(
						Boolean.valueOf(infoMap.get(AUTOSTARTING_SCHEDULED_JOBS_KEY)));
			}
			if (infoMap.containsKey(AUTOSTARTING_ESB_KEY)) {
				builder.setAutostartingEsbEnabled(Boolean.valueOf(infoMap.get(AUTOSTARTING_ESB_KEY)));
			}
			if (infoMap.containsKey(DEBUG_MODE_KEY)) {
				builder.setDebugEnabled(Boolean.parseBoolean(infoMap.get(DEBUG_MODE_KEY)));
			}
			if (infoMap.containsKey(ALLOWED_AUTHS_KEY)) {
				builder.setAllowedAuths(allowedAuthsSerializer.deserialize(infoMap.get(ALLOWED_AUTHS_KEY)));
			}
			// These three keys are read unconditionally. A missing upload size makes
			// Long.parseLong fail, a missing upload flag parses as false, and a missing time zone
			// makes ZoneId.of fail.
			builder.setMaxDataUploadSizeKb(Long.parseLong(infoMap.get(MAX_DATA_UPLOAD_SIZE_KEY)));
			builder.setAnonymousUserDataUploadEnabled(
					Boolean.parseBoolean(infoMap.get(ANONYMOUS_USER_DATA_UPLOAD_ENABLED_KEY)));
			builder.setTimeZone(ZoneId.of(infoMap.get(TIME_ZONE_KEY)));
			builder.setExternalVersion(new Version("ApplicationSettings", settings.applicationId()));
			return builder.build();
		} else {
			throw new UnsupportedOperationException("Application setting type " + settings.getClass().getSimpleName() //$NON-NLS-1$
					+ " is not supported."); //$NON-NLS-1$
		}
	}

	/**
	 * Archives carry view data in one of two layouts; the presence of data/database.db selects
	 * between them.
	 */
	private void importApplicationData(final OperationContext context, final ReflectionDatabase db,
			final ArchiveAccess archive) {
		context.reportStatus(() -> "Import application data");
		context.reportDetail(() -> "Prepare");

		final Path databaseFile = archive.resolve(DATA_DIR).resolve(DATABASE_FILE);
		if (Files.exists(databaseFile)) {
			importDatabaseViews(context, db, archive);
		} else {
			importArchiveViews(context, db, archive);
		}
	}

	@SneakyThrows
	private void importDatabaseViews(final OperationContext context, final ReflectionDatabase db,
			final ArchiveAccess archive) {
		// The reader opens a copy placed under the instance work directory with a random
		// 20-character name, never the archive's own file.
		final Path workDatabasePath = instance.getWorkDirectory()
				.resolve(CryptoUtils.generateSecureRandomString().substring(0, 20));
		final Path sourceDatabasePath = archive.resolve(DATA_DIR).resolve(DATABASE_FILE);

		try (ViewDataSession viewDataSession = db.openViewData()) {
			Files.copy(sourceDatabasePath, workDatabasePath);
			try (ViewDataReader source = viewDataSession.openReader(workDatabasePath)) {
				// Every view the session lists is read from the copy and saved through a
				// ProgressIterator.
				for (ViewDescriptor view : viewDataSession.listViews()) {
					context.reportDetail(() -> String.format("Processing '%s' view data", //$NON-NLS-1$
							view.getName()));

					try (ViewDataStream stream = source.openStream(view)) {
						viewDataSession.saveView(view, new ProgressIterator<>(stream, context));
					}
				}
			}
		} finally {
			// The finally block removes the working copy whether the view import succeeds or
			// fails.
			Files.delete(workDatabasePath);
		}
	}

	@SneakyThrows
	private void importArchiveViews(final OperationContext context, final ReflectionDatabase db,
			final ArchiveAccess archive) {
		try (ViewDataSession session = db.openViewData()) {
			// The session supplies both index file names, so the archive layout is decided by the
			// session, not by this class.
			final Path firstIndexFilePath = archive.resolve(DATA_DIR).resolve(session.getFirstFileName());
			final Path secondIndexFilePath = archive.resolve(DATA_DIR).resolve(session.getSecondFileName());

			final ViewDataIndex index;
			try (
				InputStream firstIndexInputStream = archive.open(firstIndexFilePath);
				InputStream secondIndexInputStream = archive.open(secondIndexFilePath)
			) {
				// Both index streams are closed once the index is built; the views are then read
				// from their own files.
				index = session.readIndex(firstIndexInputStream, secondIndexInputStream);
			}

			for (final ViewDescriptor view : session.listViews()) {
				final String viewFileName = index.getFileName(view);
				// A view absent from the index has no data file and is left empty.
				if (viewFileName == null) {
					continue;
				}

				context.reportDetail(() -> String.format("Processing '%s' view data", //$NON-NLS-1$
						view.getName()));

				try (
					InputStream viewInputStream = archive.open(
							archive.resolve(DATA_DIR).resolve(viewFileName))
				) {
					final Iterator<String[]> iterator = index.readView(view, viewInputStream);
					session.saveView(view, new ProgressIterator<>(iterator, context));
				}
			}
		}
	}

	private void importIntegrationBus(final OperationContext context, final ApplicationId applicationId,
			final ArchiveAccess archive, final Versions archiveVersion) {
		context.reportStatus(() -> "Importing integration bus");
		// Archives older than VERSION_5 carry no ESB file, so the step ends after reporting
		// status. A missing file in a newer archive surfaces as UncheckedIOException.
		if (archiveVersion.getNumber() < Versions.VERSION_5.getNumber()) {
			return;
		}
		final Path path = archive.resolve(ESB_DATA_FILE);
		readWithConsumer(path, stream -> {
			esbService.importEsbData(applicationId.getId(), stream);
		});
	}

	private void importBinaryData(final OperationContext context, final ReflectionDatabase db,
			final ArchiveAccess archive) {
		context.reportStatus(() -> "Importing binary data");
		// The importer closes inside the consumer, before the binary data session closes at the
		// end of this block.
		try (BinaryDataSession binaryDataSession = db.openBinaryData()) {
			final Path path = archive.resolve(ArchiveConstants.BINARY_FILE_NAME);
			readWithConsumer(path, stream -> {
				try (IBinaryDataImporter importer = binaryDataSession.openImporter()) {
					final ApplicationImporter binaryDataImporter = new ApplicationImporter(importer, timeService);
					binaryDataImporter.importArchive(context, stream);
				}
			});
		} catch (final BinaryDataImportException e) {
			throw new ApplicationImportException(e);
		}
	}

	private void importScheduledJobs(final OperationContext context, final ApplicationSettings applicationSettings,
			final ArchiveAccess archive) {
		scheduledJobImporter.importScheduledJobs(applicationSettings, archive, context);
	}

	/**
	 * Carries the archive descriptor and the binary-data flag from importInfo back to
	 * importApplication.
	 */
	private static final class ImportParams {
		private final ArchiveDescriptor archiveDescriptor;
		private final boolean hasBinaryData;

		ImportParams(final ArchiveDescriptor archiveDescriptor, final boolean hasBinaryData) {
			this.archiveDescriptor = archiveDescriptor;
			this.hasBinaryData = hasBinaryData;
		}
	}

	/**
	 * Reads the whole file into memory; failures surface as UncheckedIOException.
	 */
	private static ByteString readByteString(final Path path) {
		return readWithFunction(path, ByteString::readFrom);
	}

	/**
	 * Handles two layouts: an event_log directory, which wins when both exist, or a single
	 * event_log.json. Once either is present, archive_info.json is required.
	 */
	@SneakyThrows
	private void importEventLog(final OperationContext context, final G5ApplicationId applicationId,
			final ArchiveAccess archive) {
		context.reportStatus(() -> "Importing event log");

		final Path eventLogArchiveInfoFile = archive.resolve(ApplicationArchiveImporter.ARCHIVE_INFO_FILE);
		final Path eventLogJsonFile = archive.resolve(ApplicationArchiveImporter.EVENT_LOG_JSON_FILE);
		final Path eventLogDir = archive.resolve(ApplicationArchiveImporter.EVENT_LOG_DIR);

		if (Files.notExists(eventLogJsonFile) && Files.notExists(eventLogDir)) {
			return;
		}
		if (Files.notExists(eventLogArchiveInfoFile)) {
			throw new ApplicationImportException(IMessageList.Messages.event_log_import_desc_is_missing());
		}

		final int items = readWithFunction(eventLogArchiveInfoFile, stream -> {
			final String itemCountText = jsonMapper.<HashMap<String, String>>readValue(stream, //
					new TypeReference<HashMap<String, String>>() {
				// Left empty
			}).get(ApplicationArchiveImporter.EVENT_LOG_ITEMS_KEY);
			return itemCountText == null ? 0 : Integer.parseInt(itemCountText);
		}).intValue();

		// A zero or absent item count skips the import even when log files are present.
		if (items == 0) {
			return;
		}

		if (Files.exists(eventLogDir)) {
			// The list stays empty while sources are built and fills only when importFiles calls
			// getFile, which each adds a temporary copy.
			final List<Path> tempFiles = new ArrayList<>();
			final List<EventLogSource> eventLogSources;
			try (Stream<Path> files = Files.list(eventLogDir)) {
				eventLogSources = files //
						.filter(Files::isRegularFile) //
						.map(file -> archiveEventLogFile(file, archive, tempFiles)) //
						.collect(Collectors.toList());
			}

			final Consumer<String> importedFilesConsumer = file -> {
				context.reportDetail(() -> "Imported file: " + file); //$NON-NLS-1$
			};
			try {
				eventLogService.importFiles(applicationId, items, eventLogSources, importedFilesConsumer);
			} finally {
				// Temporary copies are removed after the import, even on failure, and a failed
				// delete is ignored so it cannot mask the import result.
				for (final Path path : tempFiles) {
					try {
						Files.delete(path);
					} catch (final IOException e) { // NOSONAR
						// ignore
					}
				}
			}
		} else {
			// The JSON file is handed to the service in place, with no temporary copy.
			if (Files.exists(eventLogJsonFile)) {
				final EventLogSource eventLogSource = eventLogFromFile(eventLogJsonFile);
				final Consumer<String> importedFilesConsumer = file -> {
					context.reportDetail(() -> "Imported file: " + file); //$NON-NLS-1$
				};
				eventLogService.importSource(applicationId, items, eventLogSource, importedFilesConsumer);
			}
		}
	}

	/**
	 * Wraps a file that is read directly; the key is the bare file name.
	 */
	private EventLogSource eventLogFromFile(final Path file) {
		return new EventLogSource() {

			@Override
			public String getKey() {
				return file.getFileName().toString();
			}

			@Override
			public Path getFile() {
				return file;
			}
		};
	}

	/**
	 * The key is the entry's file name, while content comes through archive.open, so entries are
	 * read through the archive access rather than by path.
	 */
	private static EventLogSource archiveEventLogFile(final Path file, final ArchiveAccess archive,
			final List<Path> tempFiles) {
		return new EventLogSource() {

			@Override
			public String getKey() {
				return file.getFileName().toString();
			}

			// Each call extracts a fresh temporary copy of the archive entry and records it in
			// tempFiles so the caller can delete it. The file name is used as the suffix of the
			// temporary name.
			@Override
			public Path getFile() {
				try (InputStream inputStream = archive.open(file)) {
					// createTempFile places the copy in the default temporary directory, with
					// prefix "zip" and the entry name as suffix.
					final Path path = Files.createTempFile("zip", file.getFileName().toString());
					try (OutputStream outputStream = Files.newOutputStream(path)) {
						IOUtils.copy(inputStream, outputStream);
					}
					tempFiles.add(path);
					return path;
				} catch (final IOException e) {
					throw new UncheckedIOException(e);
				}
			}
		};
	}

	/**
	 * Runs only for archives up to VERSION_6. It prepares analytics storage on the application's
	 * connection string, then starts the application once.
	 */
	private void migrateOldAnalytics(final OperationContext context, final ClientContext clientContext,
			final ApplicationId applicationId, final ApplicationSettings applicationSettings,
			final Versions archiveVersion) {
		if (archiveVersion.getNumber() > Versions.VERSION_6.getNumber()) {
			return;
		}

		context.reportStatus(() -> "Processing analytics data from older version");
		AnalyticsStorageCreator.migrateFirstTime(dataLayer, dbConnectionsManager,
				new StringDatabaseConnectionInfo(clientContext.getConnectionString()));
		final ApplicationContext2 applicationContext = createApplicationContext(clientContext, applicationId,
				applicationSettings);
		// The application is started with false, and run() is called on the result at once, on
		// this thread.
		applicationServerApi.startApplication(applicationContext, false).run();
	}

	private void importAnalytics(final OperationContext context, final ClientContext clientContext,
			final ArchiveAccess archive, final Versions archiveVersion) {
		// Only archives from VERSION_7 onward carry the analytics directory imported here.
		if (archiveVersion.getNumber() < Versions.VERSION_7.getNumber()) {
			return;
		}

		context.reportStatus(() -> "Importing analytics data");
		final AnalyticsStorage analyticsStorage = new AnalyticsStorage(dataLayer, dbConnectionsManager,
				new StringDatabaseConnectionInfo(clientContext.getConnectionString()));
		analyticsStorage.getImporter().doImport(archive.resolve(ANALYTICS_DIR));
	}

	private ApplicationContext2 createApplicationContext(final ClientContext clientContext,
			final ApplicationId applicationId, final ApplicationSettings applicationSettings) {
		final String applicationContextId = contextFactory.generateId();
		// The connection date is the current wall-clock time, while the time zone comes from the
		// imported settings.
		final Instant connectionDate = Instant.now();
		return contextFactory.createContext(applicationId, applicationContextId, connectionDate, clientContext, null,
				applicationSettings.timeZone());
	}

	/**
	 * Opens the file through its own file system provider, so the same code reads default or
	 * archive-backed paths. Any IOException from opening, the consumer or closing becomes
	 * UncheckedIOException.
	 */
	private static void readWithConsumer(final Path path, final StreamConsumer consumer) {
		try (InputStream input = new BufferedInputStream(
				path.getFileSystem().provider().newInputStream(path))) {
			consumer.accept(input);
		} catch (final IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Same wrapping as readWithConsumer; a missing file arrives as UncheckedIOException with
	 * NoSuchFileException as its cause, which importInfo checks.
	 */
	private static <R> R readWithFunction(final Path path, final StreamFunction<R> function) {
		try (InputStream input = new BufferedInputStream(
				path.getFileSystem().provider().newInputStream(path))) {
			return function.apply(input);
		} catch (final IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * These interfaces exist because the java.util.function types cannot throw IOException; they
	 * let lambdas passed to the read helpers throw it.
	 */
	private interface StreamConsumer {
		void accept(InputStream stream) throws IOException;
	}

	private interface StreamFunction<R> {
		R apply(InputStream stream) throws IOException;
	}

	/**
	 * Delegating iterator that advances the operation progress every {@link #PROGRESS_INTERVAL} elements.
	 */
	private static final class ProgressIterator<TElement> implements Iterator<TElement> {
		private final Iterator<TElement> delegate;
		private final OperationContext progressReporter;
		/**
		 * Elements pulled since the last report; it stays between 0 and PROGRESS_INTERVAL minus
		 * one between calls.
		 */
		private int count = 0;

		private ProgressIterator(final Iterator<TElement> delegate, final OperationContext progressReporter) {
			// Null arguments are rejected when the iterator is built rather than on first use.
			G5Preconditions.checkArgumentNotNull(delegate);
			G5Preconditions.checkArgumentNotNull(progressReporter);

			this.delegate = delegate;
			this.progressReporter = progressReporter;
		}

		@Override
		public boolean hasNext() {
			return delegate.hasNext();
		}

		@Override
		public TElement next() {
			// With 25000 elements, advanceProgress(10000) fires on the 10000th and 20000th call to
			// next, and the counter resets after each.
			++count;
			if (count == PROGRESS_INTERVAL) {
				progressReporter.advanceProgress(count);
				count = 0;
			}
			return delegate.next();
		}
	}
}
