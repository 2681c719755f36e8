/*
 * Answers read queries about applications on this instance: their settings, lifecycle states,
 * database settings, versions, safepoints and the combined ApplicationInfo view. Most lookups go
 * through ApplicationSettingsAggregator, which merges the instance settings, the
 * initialization-process record and the external state. User lists come either from the
 * initialization process's create context or from the external user-list repository.
 * getApplicationInfo is the central builder: the info list methods call it once per listed
 * application and drop applications that vanish meanwhile. Data and project state come from
 * ApplicationDataAndProjectStateCache only for a few lifecycle states and are UNKNOWN otherwise.
 */
package com.e1c.g5rt.server.appmanager.app.internal.application;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.chassis.app.instance.api.IInstance;
import com.e1c.g5rt.app.manager.domain.application.AnsApplicationSettings;
import com.e1c.g5rt.app.manager.domain.application.ApplicationDataState;
import com.e1c.g5rt.app.manager.domain.application.ApplicationDatabaseSettings;
import com.e1c.g5rt.app.manager.domain.application.ApplicationErrorMessage;
import com.e1c.g5rt.app.manager.domain.application.ApplicationProjectState;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSettings;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSettings.ApplicationSettingsBuilder;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSettings.ApplicationType;
import com.e1c.g5rt.app.manager.domain.application.ApplicationState;
import com.e1c.g5rt.app.manager.domain.application.ApplicationStateType;
import com.e1c.g5rt.app.manager.domain.application.ApplicationsInstance;
import com.e1c.g5rt.app.manager.domain.application.CompoundVersion;
import com.e1c.g5rt.app.manager.domain.application.DefaultApplicationSettings;
import com.e1c.g5rt.app.manager.domain.application.EmbeddedApplicationSettings;
import com.e1c.g5rt.app.manager.domain.application.read.ApplicationInfo;
import com.e1c.g5rt.app.manager.domain.application.read.Safepoint;
import com.e1c.g5rt.app.manager.domain.application.read.StatefulApplicationSettings;
import com.e1c.g5rt.app.manager.domain.userlist.AppUserList;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationNotFoundException;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationReadApi;
import com.e1c.g5rt.server.appmanager.app.internal.TransactionalOperationsBase;
import com.e1c.g5rt.server.appmanager.app.internal.application.appengine.support.ApplicationDataAndProjectStateCache;
import com.e1c.g5rt.server.appmanager.repo.external.api.IApplicationExternalStateRepository;
import com.e1c.g5rt.server.appmanager.repo.external.api.IApplicationExternalUserListRepository;
import com.e1c.g5rt.server.appmanager.repo.external.api.IApplicationExternalUserListRepository.ApplicationUserListInfo;
import com.e1c.g5rt.server.appmanager.repo.instance.application.IApplicationInitializationProcessRepository;
import com.e1c.g5rt.server.appmanager.repo.instance.application.IApplicationInstanceSettingsRepository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("AppManager.ApplicationReadService")
public class ApplicationReadService extends TransactionalOperationsBase implements ApplicationReadApi, InitializingBean {
    private static final Logger logger = LoggerFactory.getLogger(ApplicationReadService.class);

    @Autowired
    private IApplicationExternalStateRepository externalStateRepository;

    @Autowired
    private IApplicationInitializationProcessRepository initializationProcessRepository;

    @Autowired
    private IApplicationInstanceSettingsRepository instanceSettingsRepository;

    @Autowired
    private ApplicationSettingsAggregator settingsAggregator;

    @Autowired
    private IApplicationExternalUserListRepository externalUserListRepository;

    @Autowired
    private ApplicationDataAndProjectStateCache dataAndProjectStateCache;

    @Autowired
    private IInstance instance;

    @Autowired
    private ApplicationFilesService filesService;

    /**
     * Built in afterPropertiesSet from the instance's data directory, so it stays null until
     * Spring has finished injecting this bean and calls that hook.
     */
    private ApplicationsInstance applicationsInstance;

    @Override
    public void afterPropertiesSet() {
        applicationsInstance = new ApplicationsInstance(instance.getDataDirectory());
    }

    @Nonnull
    public List<ApplicationState> getAllApplicationStates() {
        return settingsAggregator.listStatefulSettings(ApplicationType.ANS,
                ApplicationType.EMBEDDED, ApplicationType.DEFAULT).stream()
                .map(settings -> new ApplicationState(
                        settings.getSettings().applicationId(), settings.getState()))
                .collect(Collectors.toList());
    }

    @Nonnull
    public Optional<ApplicationSettings> findSettings(@Nonnull G5ApplicationId applicationId) {
        return settingsAggregator.findSettings(applicationId);
    }

    @Nonnull
    @Override
    public Optional<StatefulApplicationSettings> findStatefulSettings(@Nonnull G5ApplicationId applicationId) {
        return settingsAggregator.findStatefulSettings(applicationId);
    }

    @Nonnull
    @Override
    public List<StatefulApplicationSettings> listAnsAndDefaultSettings() {
        return settingsAggregator.listStatefulSettings(ApplicationType.ANS, ApplicationType.DEFAULT);
    }

    @Nonnull
    @Override
    public List<StatefulApplicationSettings> listEmbeddedSettings() {
        return settingsAggregator.listStatefulSettings(ApplicationType.EMBEDDED);
    }

    @Nonnull
    public List<ApplicationInfo> listAnsAndDefaultInfos() {
        return listInfos(ApplicationType.ANS, ApplicationType.DEFAULT);
    }

    @Override
    @Nonnull
    public ApplicationInfo getApplicationInfo(@Nonnull G5ApplicationId applicationId) {
        // Up to two passes. A REGISTERED, INITIALIZING or INITIALIZATION_ERROR state needs an
        // initialization-process record, but that record is read separately and can be gone by
        // then. The second pass re-reads the settings to pick up whatever state the application
        // has now.
        int readAttempts = 0;
        while (readAttempts < 2) {
            readAttempts++;

            // Missing settings throw at once; the retry only covers a missing process record.
            var applicationSettings = settingsAggregator.findStatefulSettings(applicationId)
                    .orElseThrow(() -> new ApplicationNotFoundException(applicationId));

            if (applicationSettings.getState() == ApplicationStateType.REGISTERED
                    || applicationSettings.getState() == ApplicationStateType.INITIALIZING
                    || applicationSettings.getState() == ApplicationStateType.INITIALIZATION_ERROR) {
                // Runs in its own transaction, separate from the aggregator's read, which is why
                // the record may already be absent here.
                var initProcess = transactionOperations.execute(status ->
                        initializationProcessRepository.find(applicationId).orElse(null));
                if (initProcess == null) {
                    continue;
                }

                List<AppUserList> userLists;
                // A new application's user lists exist only in the create context, while a
                // registered one already has them in the external repository.
                if (initProcess.isNew()) {
                    userLists = initProcess.getCreateContext().getAppUserLists();
                } else if (initProcess.isRegister()) {
                    userLists = externalUserListRepository.getUserLists(applicationId);
                } else {
                    throw new IllegalStateException("Developer error: unsupported initialization process type.");
                }

                // The default list must be among the user lists. For example, lists A (not
                // default) and B (default) give ids [A, B] with default B; lists with no default
                // flag throw IllegalStateException.
                return buildInfo(applicationSettings.getSettings(),
                        userLists.stream()
                                .map(AppUserList::userListId)
                                .collect(Collectors.toList()), userLists.stream()
                                .filter(AppUserList::isDefault)
                                .findFirst()
                                .map(AppUserList::userListId)
                                .orElseThrow(() -> new IllegalStateException("Default user list for " + applicationId
                                        + " not found.")),
                        new ApplicationState(applicationSettings.getSettings().applicationId(),
                                applicationSettings.getState()), applicationSettings.getErrorMessage());

            } else {
                // For any other state, user lists are fetched only when the application is
                // externally available; otherwise the info carries an empty list and a null
                // default user list.
                ApplicationUserListInfo userListsInfo = null;
                if (applicationSettings.getSettings().isExternalAvailable()) {
                    userListsInfo = externalUserListRepository.getApplicationUserListsInfo(applicationId);
                }
                return buildInfo(applicationSettings.getSettings(),
                        userListsInfo != null ? userListsInfo.userLists : Collections.emptyList(),
                        userListsInfo != null ? userListsInfo.defaultUserList : null,
                        new ApplicationState(applicationSettings.getSettings().applicationId(),
                                applicationSettings.getState()), applicationSettings.getErrorMessage());
            }
        }
        // Reached only when both passes saw a transitional state but found no
        // initialization-process record.
        throw new ApplicationNotFoundException(applicationId);
    }

    @Nonnull
    public ApplicationDatabaseSettings getDatabaseSettings(@Nonnull G5ApplicationId applicationId) {
        // Unlike findDatabaseSettings, this reads inside a transaction and turns a missing
        // settings record into ApplicationNotFoundException instead of an empty Optional.
        if (applicationId == null) {
            throw new IllegalArgumentException("applicationId must not be null.");
        }
        return transactionOperations.execute(status ->
                instanceSettingsRepository.read(applicationId).map(ApplicationSettingsBuilder::getDatabase)
                        .orElseThrow(() -> new ApplicationNotFoundException(applicationId)));
    }

    @Nonnull
    @Override
    public ApplicationsInstance getApplicationsInstance() {
        return applicationsInstance;
    }

    @Nonnull
    public CompoundVersion getCompoundVersion(@Nonnull G5ApplicationId applicationId) {
        // Prefers the compound version from the aggregated settings. Not-found is rethrown as is;
        // any other failure is logged at debug level, and the method falls through to the instance
        // repository.
        try {
            ApplicationSettings settings = settingsAggregator.findSettings(applicationId)
                    .orElse(null);
            if (settings == null) {
                throw new ApplicationNotFoundException(applicationId);
            }
            return settings.compoundVersion();
        } catch (ApplicationNotFoundException e) {
            throw e;
        } catch (Exception e) {
            logger.debug("Failed to read external settings version for application {}",
                    applicationId, e);
        }

        // Fallback version built from the instance settings record alone, passing null as the
        // second argument to CompoundVersion.create.
        Optional<ApplicationSettingsBuilder<?>> builderOptional = instanceSettingsRepository.read(applicationId);
        if (builderOptional.isEmpty()) {
            throw new ApplicationNotFoundException(applicationId);
        }
        return CompoundVersion.create(builderOptional.get().getInstanceVersion(), null);
    }

    @Nonnull
    public Safepoint getSafepoint(@Nonnull G5ApplicationId applicationId) {
        // Existence is checked against the external state repository, not the instance settings,
        // so an application without external state is not found even if a safepoint path exists.
        if (readApplicationState(applicationId).isEmpty()) {
            throw new ApplicationNotFoundException(applicationId);
        }

        // An absent path is a normal outcome and yields Safepoint.noSafepoint() rather than an
        // exception.
        var safepointId = filesService.findSafepointPath(applicationId);
        if (safepointId.isEmpty()) {
            return Safepoint.noSafepoint();
        }
        return Safepoint.ofId(safepointId.get());
    }

    @Nonnull
    public List<StatefulApplicationSettings> listAllStatefulSettings() {
        return settingsAggregator.listStatefulSettings(ApplicationType.ANS,
                ApplicationType.DEFAULT, ApplicationType.EMBEDDED);
    }

    /**
     * Reads outside transactionOperations; an application with no instance settings record yields
     * an empty Optional.
     */
    public Optional<ApplicationDatabaseSettings> findDatabaseSettings(@Nonnull G5ApplicationId applicationId) {
        return instanceSettingsRepository.read(applicationId).map(ApplicationSettingsBuilder::getDatabase);
    }

    /**
     * Same lookup as findDatabaseSettings, mapped to the publication URI instead.
     */
    public Optional<String> findPublicationUri(@Nonnull G5ApplicationId applicationId) {
        return instanceSettingsRepository.read(applicationId).map(ApplicationSettingsBuilder::getPublicationUri);
    }

    @Nonnull
    @Override
    public List<ApplicationState> listEmbeddedStates() {
        return settingsAggregator.listStatefulSettings(ApplicationType.EMBEDDED).stream()
                .map(s -> new ApplicationState(s.getSettings().applicationId(), s.getState()))
                .collect(Collectors.toList());
    }

    @Nonnull
    @Override
    public List<ApplicationState> listDefaultStates() {
        return settingsAggregator.listStatefulSettings(ApplicationType.DEFAULT).stream()
                .map(s -> new ApplicationState(s.getSettings().applicationId(), s.getState()))
                .collect(Collectors.toList());
    }

    @Nonnull
    public List<ApplicationInfo> listEmbeddedInfos() {
        return listInfos(ApplicationType.EMBEDDED);
    }

    @Nonnull
    private List<ApplicationInfo> listInfos(@Nonnull ApplicationType... applicationTypes) {
        List<ApplicationInfo> result = new ArrayList<>();
        // Ids come straight from the instance settings repository, then each one is resolved in
        // full through getApplicationInfo, so every listed application costs its own set of
        // repository reads.
        for (var settings : instanceSettingsRepository.list(applicationTypes)) {

            try {
                // An application removed between listing and resolution raises
                // ApplicationNotFoundException and is left out of the result.
                result.add(getApplicationInfo(settings.getApplicationId()));
            } catch (ApplicationNotFoundException ignored) {
                // NOP
            }
        }
        return result;
    }

    /**
     * Matches each settings entry to its state and error message by application id, so a missing
     * error message stays null. The result capacity is sized by the state map, not by the settings
     * list.
     */
    private @Nonnull
    List<ApplicationInfo> buildInfos(@Nonnull List<ApplicationSettings> settingList,
            @Nonnull Map<G5ApplicationId, ApplicationState> states,
            @Nonnull Map<G5ApplicationId, ApplicationErrorMessage> applicationErrorMessages) {
        final List<ApplicationInfo> result = new ArrayList<>(states.size());

        for (final var settings : settingList) {

            final ApplicationUserListInfo userListsInfo;
            try {
                // Unlike getApplicationInfo, user lists are fetched for every application whether
                // or not it is externally available; applications unknown to that repository are
                // skipped.
                userListsInfo = externalUserListRepository.getApplicationUserListsInfo(settings.applicationId());
            } catch (ApplicationNotFoundException e) {
                continue;
            }

            var errorMessage = applicationErrorMessages.get(settings.applicationId());
            result.add(buildInfo(settings, userListsInfo.userLists, userListsInfo.defaultUserList,
                    states.get(settings.applicationId()), errorMessage));
        }

        return result;
    }

    @Nullable
    private Optional<ApplicationState> readApplicationState(@Nonnull G5ApplicationId applicationId) {
        return externalStateRepository.readState(applicationId);
    }

    private @Nonnull
    ApplicationInfo buildInfo(@Nonnull ApplicationSettings settings,
            @Nonnull List<UUID> userLists, UUID defaultUserList,
            @Nonnull ApplicationState state, @Nullable ApplicationErrorMessage errorMessage) {
        // The runtime settings type decides which setApplicationSettings overload is called. Any
        // subtype that is neither ANS nor embedded is cast to DefaultApplicationSettings, and
        // throws ClassCastException if it is not one.
        if (settings instanceof AnsApplicationSettings) {

            return new ApplicationInfo.Builder()
                    .setApplicationState(state)
                    .setApplicationSettings((AnsApplicationSettings) settings)
                    .setApplicationDataState(resolveDataState(state))
                    .setApplicationConfigurationState(resolveProjectState(state))
                    .setApplicationErrorMessage(errorMessage)
                    .setUserLists(userLists, defaultUserList)
                    .build();

        } else if (settings instanceof EmbeddedApplicationSettings) {

            return new ApplicationInfo.Builder()
                    .setApplicationState(state)
                    .setApplicationSettings((EmbeddedApplicationSettings) settings)
                    .setApplicationDataState(resolveDataState(state))
                    .setApplicationConfigurationState(resolveProjectState(state))
                    .setApplicationErrorMessage(errorMessage)
                    .setUserLists(userLists, defaultUserList)
                    .build();

        } else {

            return new ApplicationInfo.Builder()
                    .setApplicationState(state)
                    .setApplicationSettings((DefaultApplicationSettings) settings)
                    .setApplicationDataState(resolveDataState(state))
                    .setApplicationConfigurationState(resolveProjectState(state))
                    .setApplicationErrorMessage(errorMessage)
                    .setUserLists(userLists, defaultUserList)
                    .build();

        }
    }

    @Nonnull
    private ApplicationDataState resolveDataState(@Nonnull ApplicationState state) {
        // Only STOPPED, RUNNING and CONVERSION_ERROR consult the cache; for example, an
        // INITIALIZING application gets ApplicationDataState.UNKNOWN without any cache lookup.
        if (ApplicationStateType.STOPPED == state.getStateThatMayBeUnavailable()
                || ApplicationStateType.RUNNING == state.getStateThatMayBeUnavailable()
                || ApplicationStateType.CONVERSION_ERROR == state.getStateThatMayBeUnavailable()) {

            return dataAndProjectStateCache.getDataState(state.getApplicationId());
        }

        return ApplicationDataState.UNKNOWN;
    }

    private ApplicationProjectState resolveProjectState(@Nonnull ApplicationState state) {
        // Mirrors resolveDataState, but the third cached state is UPDATE_ERROR rather than
        // CONVERSION_ERROR. So a CONVERSION_ERROR application gets a cached data state and an
        // UNKNOWN project state.
        if (ApplicationStateType.STOPPED == state.getStateThatMayBeUnavailable()
                || ApplicationStateType.RUNNING == state.getStateThatMayBeUnavailable()
                || ApplicationStateType.UPDATE_ERROR == state.getStateThatMayBeUnavailable()) {

            return dataAndProjectStateCache.getProjectState(state.getApplicationId());
        }

        return ApplicationProjectState.UNKNOWN;
    }
}
