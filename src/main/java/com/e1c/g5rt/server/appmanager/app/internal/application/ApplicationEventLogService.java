/*
 * Runs event-log maintenance for one application: shrinking, trimming, exporting, reading and
 * changing shrink settings, and cancelling running event-log operations. Every call except
 * getEventLogVersion and cancelEventLogOperations first reads the application state and passes it
 * to requireAllowed with its own ApplicationOperation. Shrinking and saving settings also check
 * the caller's Version against the stored settings version. Shrink and export go through
 * submitOperation with the "eventlog" type tag, while trim and settings saving go through
 * runOperation. Export builds an archive in the instance work directory and hands its file to
 * TempStorageExporter, which yields a TempFileToken.
 */
package com.e1c.g5rt.server.appmanager.app.internal.application;

import com.e1c.annotations.Nonnull;
import com.e1c.g5rt.app.manager.domain.application.ApplicationOperation;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSettings;
import com.e1c.g5rt.app.manager.domain.application.ApplicationState;
import com.e1c.g5rt.app.manager.domain.application.Version;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationOperationException;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationRequest;
import com.e1c.g5rt.server.appmanager.app.api.application.EventLogSettings;
import com.e1c.g5rt.server.appmanager.app.api.application.IEventLogMaintenanceService;
import com.e1c.g5rt.server.appmanager.app.internal.IMessageList;
import com.e1c.g5rt.server.appmanager.app.internal.application.appengine.support.EventLogSettingsHolderFacade;
import com.e1c.g5rt.server.appmanager.app.internal.archive.EventlogArchive;
import com.e1c.g5rt.server.appmanager.app.internal.archive.EventlogArchiveManager;
import com.e1c.g5rt.server.appmanager.archive.ArchiveExtractor;
import com.e1c.g5rt.server.operations.Operation;
import com.e1c.g5rt.server.operations.OperationContext;
import com.e1c.g5rt.server.service.eventlog.EventLogProvider;
import com.e1c.g5rt.tempstorage.app.api.ITempStorage;
import com.e1c.g5rt.tempstorage.app.api.TempFileToken;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.threeten.bp.Instant;
import org.threeten.bp.LocalDate;
import org.threeten.bp.ZoneOffset;

@Service("AppManager.EventLogMaintenanceService")
public class ApplicationEventLogService extends AbstractApplicationService implements IEventLogMaintenanceService {

    /**
     * Passed as the type tag to submitOperation for shrink and export, and used as the suffix of
     * the key cancelEventLogOperations looks up, so both uses must change together.
     */
    private static final String EVENTLOG_TYPE = "eventlog";
    private final EventLogProvider eventLogs;
    private final EventLogSettingsHolderFacade settingsStore;
    private final EventlogArchiveManager archiveFactory;
    private final ArchiveExtractor archiveExtractor;
    private final TempStorageExporter exporter;

    @Autowired
    ApplicationEventLogService(EventLogProvider eventLogs,
            EventLogSettingsHolderFacade settingsStore,
            EventlogArchiveManager archiveFactory,
            ArchiveExtractor archiveExtractor,
            ITempStorage tempStorage) {
        this.eventLogs = eventLogs;
        this.settingsStore = settingsStore;
        this.archiveFactory = archiveFactory;
        this.archiveExtractor = archiveExtractor;
        // The exporter is built here around the injected temp storage, and this is the only use of
        // tempStorage.
        exporter = new TempStorageExporter(tempStorage);
    }

    @Nonnull
    public Operation<Void> shrinkEventLog(G5ApplicationId appId, Version version) {
        // State, permission and version are read when the operation body runs, not when
        // shrinkEventLog is called.
        return submitOperation(appId, oc -> {
            ApplicationState state = getApplicationState(appId);
            requireAllowed(ApplicationOperation.EVENTLOG_SHRINK, state);
            // The version check comes before the shrink, so a caller holding an outdated version
            // gets an ApplicationOperationException and nothing is shrunk.
            checkSettingsVersion(appId, version);
            // The shrink rules come from the stored settings, not from the caller, so the Version
            // argument only guards against acting on settings the caller has not seen.
            eventLogs.get(appId).shrink(settingsStore.getShrinkSettings(appId));
            return null;
        }, "Eventlog shrink for application " + describeId(appId), true, false, EVENTLOG_TYPE);
    }

    public Operation<Void> setShrinkSettings(G5ApplicationId appId, Version version,
            List<EventLogSettings> shrinkSettings) {
        return runOperation(appId, ctx -> {
            ApplicationState state = getApplicationState(appId);
            requireAllowed(ApplicationOperation.EVENTLOG_SHRINK_SETTINGS_SET, state);
            // The save happens only when no settings version is stored yet or the supplied version
            // equals the stored one.
            checkSettingsVersion(appId, version);
            settingsStore.saveEventLogSettings(appId, shrinkSettings);
            return null;
        }, "Set eventlog shrink settings for application " + describeId(appId));
    }

    public List<EventLogSettings> getShrinkSettings(G5ApplicationId appId) {
        ApplicationState state = getApplicationState(appId);
        requireAllowed(ApplicationOperation.EVENTLOG_SHRINK_SETTINGS_GET, state);
        return settingsStore.getEventLogSettings(appId);
    }

    /**
     * Falls back to buildVersion when nothing is stored, so a caller can still obtain a version to
     * pass to shrinkEventLog or setShrinkSettings.
     */
    public Version getEventLogVersion(G5ApplicationId appId) {
        Version v = settingsStore.getSettingsVersion(appId);
        if (null == v) {
            return settingsStore.buildVersion(appId);
        }
        return v;
    }

    public Operation<Void> trimEventLog(G5ApplicationId appId, int olderThenDays) {
        return runOperation(appId, ctx -> {
            ApplicationState state = getApplicationState(appId);
            requireAllowed(ApplicationOperation.EVENTLOG_TRIM, state);
            // The cutoff is the current UTC calendar date minus olderThenDays. With 30 it is the
            // date 30 days back, with 0 it is today, and a negative value moves it into the
            // future, since minusDays adds days for negative input.
            LocalDate olderThenDate = Instant.now().atOffset(ZoneOffset.UTC).toLocalDate().minusDays(olderThenDays);
            eventLogs.get(appId).trim(olderThenDate);
            return null;
        }, "Eventlog trim for application " + describeId(appId));
    }

    @Nonnull
    public Operation<TempFileToken> exportEventLog(G5ApplicationId appId, ApplicationRequest applicationRequest) {
        return submitOperation(appId, oc -> {
            ApplicationState state = getApplicationState(appId);
            requireAllowed(ApplicationOperation.EVENTLOG_EXPORT_RANGE, state);
            ApplicationSettings applicationSettings = getSettings(appId);
            return exportArchive(applicationSettings, applicationRequest, oc);
        }, "Export eventlog events of application " + describeId(appId), true, false, EVENTLOG_TYPE);
    }

    public void cancelEventLogOperations(G5ApplicationId appId) {
        // Looks up operations under the serialized id plus "-eventlog" and cancels each one; if
        // none are found, nothing happens.
        operationManager.getOperations(appId.serializeToString() + "-" + EVENTLOG_TYPE).forEach(Operation::cancel);
    }

    private TempFileToken exportArchive(ApplicationSettings applicationSettings, ApplicationRequest applicationRequest,
            OperationContext oc) {
        // The archive is created in the instance work directory from the settings, the request and
        // the operation context. Its path and file name, together with the extractor's archive
        // format, are then given to the exporter, whose token becomes the operation result.
        EventlogArchive eventlogArchive = archiveFactory.createEventlogArchive(applicationSettings,
                applicationRequest, oc, instance.getWorkDirectory());

        return exporter.export(oc, eventlogArchive.archivePath(), archiveExtractor.getArchiveFormat(),
                eventlogArchive.getFileName());
    }

    /**
     * Optimistic version check: if no settings version is stored, any supplied version passes.
     * Otherwise the supplied version must equal the stored one, or an
     * ApplicationOperationException is thrown.
     */
    private void checkSettingsVersion(G5ApplicationId appId, Version version) {
        Version settingsVersion = settingsStore.getSettingsVersion(appId);
        if (settingsVersion == null) {
            return;
        }
        if (!settingsVersion.equals(version)) {
            // The message is passed as a supplier, so it is built only when the exception needs
            // it.
            throw new ApplicationOperationException(
                    () -> IMessageList.Messages.incorrectEventlogSettingsVersion(appId.serializeToString()));
        }
    }
}
