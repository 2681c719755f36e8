/*
 * Builds an application archive by opening the application's reflection database through a client
 * context and writing a fixed sequence of entries into one ArchiveWriter: manifest, binary data,
 * scheduled jobs, info, metadata, project sources, view data, integration bus, event log and
 * analytics. exportApplication is the entry point and runs these steps in order, and each step
 * reports its status through the shared OperationContext. Binary data is read in pages of 1000,
 * keyed by the last id of the previous page, and each object passes through isExportable against
 * the archive filter's scope. Checked exceptions inside writer callbacks leave unchanged through
 * sneakyThrow, and an UncheckedIOException from any step becomes an ArchiveUploadException.
 */
package com.e1c.g5rt.server.appmanager.app.internal.archive;

import com.e1c.g5.datalayer.IG5DataLayer;
import com.e1c.g5.runtime.core.context.rapi.ApplicationId;
import com.e1c.g5.runtime.core.context.rapi.ClientContext;
import com.e1c.g5.runtime.core.designtime.espi.SourceFile;
import com.e1c.g5.runtime.core.prjsource.common.espi.ProjectSourceReader;
import com.e1c.g5.runtime.core.appreflection.runtime.espi.MetadataItem;
import com.e1c.g5.runtime.core.appreflection.runtime.espi.MetadataReader;
import com.e1c.g5rt.ans.core.designtime.common.AnalyticsStorage;
import com.e1c.g5rt.ans.core.designtime.common.IAnalyticsStorageExporterFileWriter;
import com.e1c.g5rt.app.manager.domain.application.AnsApplicationSettings;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSettings;
import com.e1c.g5rt.app.manager.domain.application.DefaultApplicationSettings;
import com.e1c.g5rt.app.manager.domain.application.EmbeddedApplicationSettings;
import com.e1c.g5rt.appengine.application.server.rapi.ApplicationRapi;
import com.e1c.g5rt.appengine.application.server.rapi.reflection.ArchiveDescriptor;
import com.e1c.g5rt.appengine.application.server.rapi.reflection.BinaryDataSession;
import com.e1c.g5rt.appengine.application.server.rapi.reflection.LastProjectInfo;
import com.e1c.g5rt.appengine.application.server.rapi.reflection.ReflectionDatabase;
import com.e1c.g5rt.appengine.application.server.rapi.reflection.ViewDataExporter;
import com.e1c.g5rt.appengine.application.server.rapi.reflection.ViewDataSession;
import com.e1c.g5rt.appengine.application.server.rapi.reflection.ViewDataStream;
import com.e1c.g5rt.appengine.application.server.rapi.reflection.ViewDescriptor;
import com.e1c.g5rt.appengine.core.variant.shared.application.ArchiveVersion;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.blobstorage.api.BlobId;
import com.e1c.g5rt.blobstorage.api.IBinaryDataExporter;
import com.e1c.g5rt.blobstorage.api.IContentFile;
import com.e1c.g5rt.blobstorage.api.IExportObject;
import com.e1c.g5rt.blobstorage.serialization.BinaryDataExportException;
import com.e1c.g5rt.blobstorage.serialization.BinaryDataWriter;
import com.e1c.g5rt.datalayer.database.IDatabaseConnectionsManager;
import com.e1c.g5rt.datalayer.database.StringDatabaseConnectionInfo;
import com.e1c.g5rt.server.appengine.context.ApplicationContextFactory;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationBinaryDataRule;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationScope;
import com.e1c.g5rt.server.appmanager.app.api.application.ArchiveUploadException;
import com.e1c.g5rt.server.appmanager.repo.external.api.IAllowedAuthsSerializer;
import com.e1c.g5rt.server.operations.OperationContext;
import com.e1c.g5rt.server.service.esb.common.EsbDataExporter;
import com.e1c.g5rt.server.service.objectstore.api.ObjectStoreMatcher;
import com.e1c.g5rt.utils.common.G5Preconditions;
import com.e1c.g5rt.utils.jackson.CommonsTypesModule;
import com.google.common.base.Preconditions;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

import java8.util.function.Consumer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("AppManager.G5ApplicationExporter")
public final class ApplicationArchiveExporter
{
    /**
     * Each reader.read call asks for up to this many metadata items, and the metadata loop stops
     * only when read returns null.
     */
    private static final int METADATA_BATCH_SIZE = 1000;
    /**
     * Page size for the binary exporter; a page shorter than this ends the paging loop in
     * exportBinaryData.
     */
    private static final int BINARY_BATCH_SIZE = 1000;
    /**
     * Each sourceReader.read call asks for up to this many source files, and the loop stops when a
     * read returns an empty collection.
     */
    private static final int SOURCES_BATCH_SIZE = 1000;

    private final ApplicationRapi applicationRapi;
    private final ApplicationContextFactory runtimeContextProvider;
    private final IG5DataLayer dataLayer;
    private final EsbDataExporter esbDataExporter;
    private final EventLogArchiveExporter eventLogExporter;
    private final IDatabaseConnectionsManager dbConnectionsManager;
    private final IAllowedAuthsSerializer allowedAuthsSerializer;
    private final ScheduledJobExporter scheduledJobExporter;

    /**
     * Per-instance mapper used for manifest.json and info.json; the CommonsTypesModule is
     * registered in the constructor before any use.
     */
    private final com.fasterxml.jackson.databind.ObjectMapper objectMapper;

    @Autowired
    public ApplicationArchiveExporter(
            ApplicationRapi applicationRapi,
            ApplicationContextFactory runtimeContextProvider,
            IG5DataLayer dataLayer,
            EsbDataExporter esbDataExporter,
            EventLogArchiveExporter eventLogExporter,
            IDatabaseConnectionsManager dbConnectionsManager,
            IAllowedAuthsSerializer allowedAuthsSerializer,
            ScheduledJobExporter scheduledJobExporter)
    {
        this.applicationRapi = applicationRapi;
        this.runtimeContextProvider = runtimeContextProvider;
        this.dataLayer = dataLayer;
        this.esbDataExporter = esbDataExporter;
        this.eventLogExporter = eventLogExporter;
        this.dbConnectionsManager = dbConnectionsManager;
        this.allowedAuthsSerializer = allowedAuthsSerializer;
        this.scheduledJobExporter = scheduledJobExporter;
        this.objectMapper = new com.fasterxml.jackson.databind.ObjectMapper();
        objectMapper.registerModule(new CommonsTypesModule());
    }

    /**
     * Runs every export step against the same ArchiveWriter. Only appSettings and context are
     * checked for null here, and archiveFilter is read later by both the binary data step and the
     * info step. A failure in any step stops all the steps after it, so the archive then holds
     * only the entries already written.
     */
    void exportApplication(ApplicationSettings appSettings,
                                  OperationContext context,
                                  ArchiveWriter archive,
                                  ArchiveFilter archiveFilter)
    {
        Preconditions.checkNotNull(appSettings);
        G5Preconditions.checkArgumentNotNull(context);

        try
        {
            // The client context is built from the serialized application id and the database
            // connection string; exportAnalytics later reads its connection string back to open
            // the analytics storage.
            ClientContext clientContext = runtimeContextProvider.createClientContext(
                    appSettings.applicationId().serializeToString(),
                    appSettings.database().connectionString());
            ApplicationId applicationId = runtimeContextProvider.toApplicationId(appSettings.applicationId());

            // This one reflection database serves the binary data, info, metadata, project sources
            // and application data steps.
            ReflectionDatabase reflectionDatabase = applicationRapi.openReflectionDatabase(applicationId, clientContext);

            // Steps run strictly in this order, with the manifest first. Scheduled jobs, the event
            // log and the integration bus go to their own exporters and use the settings or the
            // application id rather than the reflection database.
            writeManifest(context, archive);
            exportBinaryData(context, reflectionDatabase, archive, archiveFilter);
            exportScheduledJobs(context, appSettings, archive);
            exportAppInfo(context, reflectionDatabase, appSettings, archive, archiveFilter);
            exportMetadata(context, reflectionDatabase, archive);
            exportProjectSources(context, reflectionDatabase, archive);
            exportApplicationData(context, reflectionDatabase, archive);
            exportIntegrationBus(context, appSettings.applicationId(), archive);
            exportEventLog(context, appSettings.applicationId(), archive);
            exportAnalytics(context, clientContext, archive);
        }
        catch (UncheckedIOException e)
        {
            // Only UncheckedIOException is wrapped here. Other runtime exceptions, including the
            // ArchiveUploadException thrown from the binary step, and checked exceptions rethrown
            // through sneakyThrow all pass through unchanged.
            throw new ArchiveUploadException(e);
        }
    }

    private void writeManifest(OperationContext context, ArchiveWriter archive)
    {
        context.reportStatus(() -> "Writing manifest");
        archive.writeText("manifest.json", true, writer ->
        {
            try
            {
                // The manifest holds just an ArchiveInfo built from the number of
                // ArchiveVersion.latest().
                writer.write(objectMapper.writeValueAsString(new ArchiveInfo(ArchiveVersion.latest().getNumber())));
                writer.flush();
            }
            catch (Throwable thrown)
            {
                // Any throwable from serializing or writing, checked or not, leaves the callback
                // as it is rather than wrapped.
                throw sneakyThrow(thrown);
            }
        });
    }

    /**
     * Writes info.json as one flat JSON object whose values are all strings. Which keys appear
     * depends on the concrete settings type, and the last-project keys depend on which values the
     * archive descriptor holds.
     */
    private void exportAppInfo(
            OperationContext context,
            ReflectionDatabase reflectionDatabase,
            ApplicationSettings settings,
            ArchiveWriter archive,
            ArchiveFilter filter)
    {
        context.reportStatus(() -> "Exporting info");
        archive.writeText("info.json", true,
                writer ->
                {
                    try
                    {
                        ArchiveDescriptor archiveDescriptor = reflectionDatabase.getArchiveDescriptor();
                        HashMap<String, String> infoMap = new HashMap<>();
                        // The format is written as the decimal string of its long value.
                        infoMap.put("format", Long.toString(archiveDescriptor.getFormat().toLong()));

                        // The flag is "1" when the filter's scope includes binary data and "0"
                        // otherwise, so the info entry records whether binary content was meant to
                        // be in the archive.
                        infoMap.put("binaryData", filter.type.isBinaryDataIncluded() ? "1" : "0");

                        // DefaultApplicationSettings gets the full key set, AnsApplicationSettings
                        // gets the four common keys plus v8Url, and EmbeddedApplicationSettings
                        // gets only the four common keys. Any other subtype throws
                        // UnsupportedOperationException, which the catch below rethrows unchanged.
                        if (settings instanceof DefaultApplicationSettings)
                        {
                            infoMap.put("description", settings.description());
                            infoMap.put("displayName", settings.displayName());
                            infoMap.put("defaultLocale", settings.defaultLocale());
                            infoMap.put("anonymousUserBinaryDataKey", settings.anonymousUserBinaryDataKey().serializeToString());
                            infoMap.put("devMode", Boolean.toString(settings.isDevelopmentMode()));
                            // The combined flag is true only when both flags are true. For
                            // example, scheduled jobs enabled and ESB disabled gives "false" here,
                            // while the two separate keys that follow keep each flag on its own.
                            infoMap.put("autostartingProcessesEnabled",
                                    Boolean.toString(settings.autostartingScheduledJobsEnabled()
                                                             && settings.autostartingEsbEnabled()));
                            infoMap.put("autostartingScheduledJobsEnabled", Boolean.toString(settings.autostartingScheduledJobsEnabled()));
                            infoMap.put("autostartingEsbEnabled", Boolean.toString(settings.autostartingEsbEnabled()));
                            infoMap.put("debugModeEnabled", Boolean.toString(((DefaultApplicationSettings)settings).isDebugEnabled()));
                            infoMap.put("allowedAuths", allowedAuthsSerializer.serialize(((DefaultApplicationSettings)settings).allowedAuths()));
                            // The value is stored exactly as maxDataUploadSizeKb returns it, so it
                            // is in kilobytes even though the key does not say so.
                            infoMap.put("maxDataUploadSize", Long.toString(settings.maxDataUploadSizeKb()));
                            infoMap.put("anonymousUserDataUploadEnabled", Boolean.toString(settings.anonymousUserDataUploadEnabled()));
                            // The time zone is stored by its id string.
                            infoMap.put("timeZone", settings.timeZone().getId());
                        }
                        else if (settings instanceof AnsApplicationSettings)
                        {
                            infoMap.put("description", settings.description());
                            infoMap.put("displayName", settings.displayName());
                            infoMap.put("defaultLocale", settings.defaultLocale());
                            infoMap.put("anonymousUserBinaryDataKey", settings.anonymousUserBinaryDataKey().serializeToString());
                            infoMap.put("v8Url", ((AnsApplicationSettings)settings).v8Url());
                        }
                        else if (settings instanceof EmbeddedApplicationSettings)
                        {
                            infoMap.put("description", settings.description());
                            infoMap.put("displayName", settings.displayName());
                            infoMap.put("defaultLocale", settings.defaultLocale());
                            infoMap.put("anonymousUserBinaryDataKey", settings.anonymousUserBinaryDataKey().serializeToString());

                        }
                        else
                        {
                            throw new UnsupportedOperationException(
                                    "Application setting type " + settings.getClass().getSimpleName() +
                                        " is not supported.");
                        }

                        // Each last-project value is added only when it is non-null, so a missing
                        // key means the descriptor had no value for it, not an empty string.
                        LastProjectInfo lastProjectInfo = archiveDescriptor.getLastProjectInfo();
                        if (lastProjectInfo.getProjectId() != null)
                        {
                            infoMap.put("lastProjectId", lastProjectInfo.getProjectId());
                        }
                        if (lastProjectInfo.getProjectTitle() != null)
                        {
                            infoMap.put("lastProjectTitle", lastProjectInfo.getProjectTitle());
                        }
                        if (lastProjectInfo.getProjectDeveloper() != null)
                        {
                            infoMap.put("lastProjectDevelpoer", lastProjectInfo.getProjectDeveloper());
                        }
                        if (lastProjectInfo.getProjectVersion() != null)
                        {
                            infoMap.put("lastProjectVersion", lastProjectInfo.getProjectVersion());
                        }
                        if (lastProjectInfo.getProjectHash() != null)
                        {
                            infoMap.put("lastProjectHash", lastProjectInfo.getProjectHash());
                        }
                        if (lastProjectInfo.getCompatibilityMode() != null)
                        {
                            infoMap.put("lastCompatibilityMode", lastProjectInfo.getCompatibilityMode());
                        }
                        if (lastProjectInfo.getLocalizationLanguages() != null)
                        {
                            infoMap.put("lastLocalizationLanguages", lastProjectInfo.getLocalizationLanguages());
                        }
                        if (lastProjectInfo.getDefaultLanguage() != null)
                        {
                            infoMap.put("lastDefaultLanguage", lastProjectInfo.getDefaultLanguage());
                        }
                        // The map is a HashMap, so key order in the JSON is unspecified.
                        writer.write(objectMapper.writeValueAsString(infoMap));
                        writer.flush();
                    }
                    catch (Throwable thrown)
                    {
                        throw sneakyThrow(thrown);
                    }
                });
    }

    /**
     * Reads project source files in batches until an empty batch comes back and writes each one to
     * src/<folder>/<name>. Its bytes are copied from its own stream, which is closed after the
     * copy. The source reader is closed by the try block even if a write fails.
     */
    private static void exportProjectSources(
            OperationContext context,
            ReflectionDatabase reflectionDatabase,
            ArchiveWriter writer)
    {
        context.reportStatus(() -> "Exporting project sources");
        Path sourcesDir = writer.resolve("src");
        try (ProjectSourceReader sourceReader = reflectionDatabase.openProjectSources())
        {
            Collection<SourceFile> sources;
            while (!(sources = sourceReader.read(SOURCES_BATCH_SIZE)).isEmpty())
            {
                for (SourceFile sourceFile : sources)
                {
                    writer.writeBinaryAt(sourcesDir.resolve(sourceFile.getFolder()),
                            sourceFile.getName(),true,
                            stream -> {
                                try (InputStream srcIn = sourceFile.openStream())
                                {
                                    srcIn.transferTo(stream);
                                }
                            });
                }
            }
        }
    }

    /**
     * Writes one file under data for each view that has at least one row. The exporter chooses the
     * file name, and views with no rows produce no file. The catalog and summary files are written
     * after all views, even when every view was empty. Each view stream is closed before the next
     * view is opened.
     */
    private void exportApplicationData(
            OperationContext context,
            ReflectionDatabase reflectionDatabase,
            ArchiveWriter archiveWriter)
    {
        context.reportStatus(() -> "Export application data");
        context.reportDetail(() -> "Prepare");

        try (ViewDataSession viewDataSession = reflectionDatabase.openViewData())
        {
            List<ViewDescriptor> views = viewDataSession.getViews();

            ViewDataExporter viewDataExporter = viewDataSession.getExporter();

            Path dataDir = archiveWriter.resolve("data");
            for (ViewDescriptor view : views)
            {
                context.reportDetail(() -> String.format("Processing '%s' view data", view.getName()));
                try (ViewDataStream viewDataStream = viewDataSession.openView(view))
                {
                    // Skipping here means an empty view leaves no file at all, rather than an
                    // empty one.
                    if (!viewDataStream.hasNext())
                        continue;
                    archiveWriter.writeBinaryAt(dataDir, viewDataExporter.getFileName(view), true,
                            o -> viewDataExporter.writeView(view, viewDataStream, o));
                }
            }

            // The catalog and summary come last, so the exporter has already seen every written
            // view when it produces them.
            archiveWriter.writeBinaryAt(dataDir, viewDataSession.getCatalogFileName(), true, viewDataExporter::writeCatalog);
            archiveWriter.writeBinaryAt(dataDir, viewDataSession.getSummaryFileName(), true, viewDataExporter::writeSummary);
        }
    }

    /**
     * Writes each metadata item's content to metadata/DEFAULT/<escaped id>/content.bin. The item
     * id passes through FileNameEscaper first, so ids that are not valid file names still map to a
     * folder.
     */
    private static void exportMetadata(
            OperationContext context,
            ReflectionDatabase reflectionDatabase,
            ArchiveWriter archiveWriter)
    {
        context.reportStatus(() -> "Exporting metadata");
        Path metadataDir = archiveWriter.resolve("metadata");
        try(MetadataReader reader = reflectionDatabase.openMetadata())
        {
            List<MetadataItem> metadataItems;
            // The end of the data is signalled by null, not by an empty list; an empty list would
            // go through the loop with no writes and then read again.
            while(( metadataItems = reader.read(METADATA_BATCH_SIZE)) != null )
            {
                for(MetadataItem item : metadataItems)
                {
                    String entityId = FileNameEscaper.escapeFileName(item.getId());
                    archiveWriter.writeBinaryAt(
                            metadataDir.resolve("DEFAULT").resolve(entityId),
                            "content.bin", true,
                            o -> item.getContent().writeTo(o)
                    );
                }
            }
        }
    }

    /**
     * Streams all binary objects into the single entry ArchiveConstants.BINARY_FILE_NAME. The
     * first page is requested with a null start id, and each later page starts after the id of the
     * last object in the previous page. For example, pages of 1000, 1000 and 437 mean three
     * requests, and the 437-object page ends the loop. Pages of exactly 1000 and then 0 mean the
     * empty page is processed as a zero-object batch before the loop breaks.
     */
    private void exportBinaryData(
            OperationContext context,
            ReflectionDatabase reflectionDatabase,
            ArchiveWriter archiveWriter,
            ArchiveFilter applicationFilter)
    {
        context.reportStatus(() -> "Exporting binary data");
        try (BinaryDataSession binaryDataSession = reflectionDatabase.openBinaryData();
             IBinaryDataExporter binaryDataExporter = binaryDataSession.createExporter())
        {
            // An AtomicLong is used because the lambda cannot change a local long. It counts every
            // object in every page, including objects filtered out, because exportBinaryBatch
            // returns the page size.
            AtomicLong binaryCounter = new AtomicLong();

            archiveWriter.writeBinary(ArchiveConstants.BINARY_FILE_NAME, false,
                            stream -> {
                                try (BinaryDataWriter binaryDataWriter = new BinaryDataWriter(stream))
                                {
                                    List<IExportObject> binaryChunk = binaryDataExporter.export(BINARY_BATCH_SIZE, null);
                                    do
                                    {
                                        binaryCounter.getAndAdd(
                                                exportBinaryBatch(binaryDataSession, binaryDataExporter, binaryDataWriter,
                                                        binaryChunk, context, applicationFilter));
                                        if (binaryChunk.size() < BINARY_BATCH_SIZE)
                                            break;
                                         binaryChunk = binaryDataExporter.export(BINARY_BATCH_SIZE,
                                            binaryChunk.get(binaryChunk.size() - 1).id());
                                    } while (true);

                                    // Blobs that the writer could not read do not fail the export;
                                    // they are reported as one warning with their count and
                                    // formatted ids.
                                    List<BlobId> notExported = binaryDataWriter.getUnavailableBlobs();
                                    if (!notExported.isEmpty())
                                    {
                                        int size = notExported.size();
                                        String messageDetails = ApplicationImporter.formatBlobIds(notExported);
                                        context.addWarning(() -> IMessageList.Messages.binary_data_unavailable(size, messageDetails));
                                    }
                                }
                                catch (BinaryDataExportException e)
                                {
                                    // A BinaryDataExportException from the writer becomes an
                                    // ArchiveUploadException, which exportApplication does not
                                    // catch.
                                    throw new ArchiveUploadException(e);
                                }
                            });
            ApplicationArchiveManager.exportLogger.info("Total exported binary data count {}", binaryCounter);
        }
    }

    /**
     * Works in two passes. The first pass opens the content of each exportable object and keeps
     * the null entries so that contents stays index-aligned with binaryChunk. The second pass
     * writes each object together with its content, or with null for a filtered object, and
     * advances progress by one per object. The return value is the page size, not the number of
     * objects that had content.
     */
    private static int exportBinaryBatch(
            BinaryDataSession session,
            IBinaryDataExporter binaryDataExporter,
            BinaryDataWriter binaryDataWriter,
            List<IExportObject> binaryChunk,
            OperationContext context,
            ArchiveFilter applicationFilter)
    {
        // Objects that are not exported get a null content entry
        List<IContentFile> contents = new ArrayList<>(binaryChunk.size());
        for (IExportObject exportObject : binaryChunk)
        {
            if (isExportable(exportObject, session::isApplicationBlob, applicationFilter.type))
            {
                contents.add(binaryDataExporter.getContent(exportObject));
            }
            else
            {
                contents.add(null);
            }
        }

        for (int i = 0; i < binaryChunk.size(); ++i)
        {
            // A null resource is allowed in try-with-resources and is simply not closed, so
            // filtered objects need no special case here.
            try (IContentFile contentFile = contents.get(i))
            {
                binaryDataWriter.write(binaryChunk.get(i), contentFile);
            }
            catch (RuntimeException e)
            {
                // The contents opened for the rest of the batch are closed before the failure leaves.
                contents.subList(i + 1, contents.size()).stream().filter(Objects::nonNull).forEach(IContentFile::close);
                throw e;
            }
            context.advanceProgress(1);
        }

        return binaryChunk.size();
    }

    /**
     * Decides by the scope's binary data mode. FILTERED with no rules exports everything.
     * Otherwise a blob that tenantFilter accepts is always exported, and any other blob is
     * exported only if at least one rule matches. OWN_ONLY exports just the tenant's blobs, and
     * NONE exports nothing.
     */
    static boolean isExportable(IExportObject exportObject,
                                       Predicate<BlobId> tenantFilter,
                                       ApplicationScope type)
    {
        switch (type.getBinaryDataMode())
        {
        case FILTERED:
            if (type.getBinaryDataRules() == null || type.getBinaryDataRules().isEmpty())
                return true;

            if (tenantFilter.test(exportObject.id()))
                return true;

            for (ApplicationBinaryDataRule rule : type.getBinaryDataRules())
            {
                // A rule is skipped when the upload time is before uploadedFrom, after uploadedTo,
                // in a storage the rule does not apply to, or rejected by its object filter. The
                // time comparisons are strict, so an upload exactly at either bound still matches.
                // For example, with a rule running from T1 to T2, an upload after T2 skips that
                // rule.
                if ( (rule.getUploadedFrom() != null && rule.getUploadedFrom().isAfter(exportObject.uploadTime())
                                      || (rule.getUploadedTo() != null && rule.getUploadedTo().isBefore(exportObject.uploadTime())))
                    || (!rule.appliesToStorage(exportObject.storageId().toUUID()))
                    || (rule.getObjectFilter() != null && !ObjectStoreMatcher.matches(rule.getObjectFilter(), exportObject)) )
                {
                    continue;
                }
             return true;
            }
            // No rule accepted the blob and tenantFilter did not accept it either.
            return false;
        case OWN_ONLY:
            return tenantFilter.test(exportObject.id());
        case NONE:
            return false;
        }
        // Reached for any mode value not handled by the switch cases above.
        throw new UnsupportedOperationException("Unknown BinaryDataExportMode: " + type.getBinaryDataMode());
    }

    private void exportScheduledJobs(
            OperationContext context,
            ApplicationSettings appSettings,
            ArchiveWriter archiveWriter)
    {
        // Scheduled jobs go to their own exporter, which gets the settings, the context and the
        // same archive writer.
        scheduledJobExporter.exportScheduledJobs(appSettings, context, archiveWriter);
    }

    private void exportIntegrationBus(
            OperationContext context,
            G5ApplicationId appId,
            ArchiveWriter archiveWriter)
    {
        context.reportStatus(() -> "Exporting Integration bus");
        // The ESB data for the application is written as a single esb_data.xml entry, and the ESB
        // exporter fills the stream directly.
        archiveWriter.writeBinary("esb_data.xml", true,
                stream -> esbDataExporter.export(appId, stream));
    }

    private void exportEventLog(
            OperationContext context,
            G5ApplicationId appId,
            ArchiveWriter archiveWriter)
    {
        eventLogExporter.exportEventLog(context, appId, archiveWriter);
    }

    /**
     * Opens an AnalyticsStorage on the application's connection string taken from the client
     * context. Its exporter writes its files under the analytics directory through an adapter that
     * forwards each file into the archive writer.
     */
    private void exportAnalytics(
            OperationContext context,
            ClientContext clientContext,
            ArchiveWriter rootWriter)
    {
        context.reportStatus(() -> "Exporting Analytics");
        Path analyticsDir = rootWriter.resolve("analytics");

        AnalyticsStorage storage = new AnalyticsStorage(
                dataLayer,
                dbConnectionsManager,
                new StringDatabaseConnectionInfo(clientContext.getConnectionString()));
        storage.getExporter().doExport(
                () -> analyticsDir,
                new IAnalyticsStorageExporterFileWriter()
        {
            public void write(Path path, String fileName, Consumer<OutputStream> streamConsumer)
            {
                // The analytics writer uses the java8.util Consumer type, so the stream callback
                // is adapted to the writer's callback.
                rootWriter.writeBinaryAt(path, fileName, true, out -> streamConsumer.accept(out));
            }
        });
    }

    // Rethrows a checked exception from a lambda whose interface does not declare it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The cast is unchecked and erased, so the original throwable is thrown as it is. The
        // RuntimeException return type only lets callers write "throw sneakyThrow(...)" so that
        // the lambda's body visibly ends there.
        throw (T) thrown;
    }
}
