/*
 * Assembles ApplicationInfo read models from stored application settings, user lists and cached
 * data and project states. getApplicationInfo reads the stateful settings, then takes user lists
 * either from the pending initialization process, for applications that are not fully initialized,
 * or from the external user list repository. buildApplicationInfo picks the builder overload that
 * matches the settings subtype. The two state helpers query ApplicationDataAndProjectStateCache
 * only for states in which that state is meaningful and report UNKNOWN otherwise.
 */
package com.e1c.g5rt.server.appmanager.app.internal.application;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.g5rt.app.manager.domain.application.AnsApplicationSettings;
import com.e1c.g5rt.app.manager.domain.application.ApplicationDataState;
import com.e1c.g5rt.app.manager.domain.application.ApplicationErrorMessage;
import com.e1c.g5rt.app.manager.domain.application.ApplicationInitializationProcess;
import com.e1c.g5rt.app.manager.domain.application.ApplicationProjectState;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSettings;
import com.e1c.g5rt.app.manager.domain.application.ApplicationState;
import com.e1c.g5rt.app.manager.domain.application.ApplicationStateType;
import com.e1c.g5rt.app.manager.domain.application.DefaultApplicationSettings;
import com.e1c.g5rt.app.manager.domain.application.EmbeddedApplicationSettings;
import com.e1c.g5rt.app.manager.domain.application.read.ApplicationInfo;
import com.e1c.g5rt.app.manager.domain.application.read.StatefulApplicationSettings;
import com.e1c.g5rt.app.manager.domain.userlist.AppUserList;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationNotFoundException;
import com.e1c.g5rt.server.appmanager.app.api.ApplicationSettingsProvider;
import com.e1c.g5rt.server.appmanager.app.internal.TransactionalOperationsBase;
import com.e1c.g5rt.server.appmanager.app.internal.application.appengine.support.ApplicationDataAndProjectStateCache;
import com.e1c.g5rt.server.appmanager.repo.external.api.IApplicationExternalUserListRepository;
import com.e1c.g5rt.server.appmanager.repo.instance.application.IApplicationInitializationProcessRepository;
import com.e1c.g5rt.server.appmanager.repo.instance.application.IApplicationInstanceSettingsRepository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("AppManager.ApplicationsInfoReadService")
public class ApplicationInfoReadService extends TransactionalOperationsBase {

    @Autowired
    private IApplicationInstanceSettingsRepository applicationSettingsRepository;
    /**
     * Source of the stateful settings, meaning settings plus state type and error message, that
     * every lookup starts from.
     */
    @Autowired
    private ApplicationSettingsProvider applicationSettingsAccess;
    @Autowired
    private IApplicationExternalUserListRepository externalUserListRepository;
    @Autowired
    private IApplicationInitializationProcessRepository initializationProcessRepository;
    /**
     * Supplies the data and project states, which are read only for some state types.
     */
    @Autowired
    private ApplicationDataAndProjectStateCache stateSupport;

    /**
     * Получить информацию об инстансе приложения по его идентификатору
     *
     * @param applicationId Идентификатор приложения
     * @return Информация об инстансе приложения
     * @throws ApplicationNotFoundException Если инстанс приложения по переданному ID не найден
     *
     */
    @Nonnull
    public ApplicationInfo getApplicationInfo(G5ApplicationId applicationId) {
        StatefulApplicationSettings applicationSettings;
        //
        // За счет цикла удается обработать race-condition, когда между получением данных о приложении в состоянии
        // INITIALIZING и чтением записи из initialisationProcessRepository реально завершился тот самый процесс
        // инициализации, из-за которого мы пытались читать запись. Ретрай (или несколько ретраев) позволят
        // разрулить эту ситуацию.

        for (int i = 0; i < 2; i++) {
            // The loop runs at most twice. Each pass re-reads the settings, so a pass that finds
            // the initialization process gone sees the state that the finished process left. If
            // the process is missing on both passes, the method falls through to
            // ApplicationNotFoundException after the loop.
            applicationSettings = applicationSettingsAccess.findStatefulSettings(applicationId)
                    .orElseThrow(() -> new ApplicationNotFoundException(applicationId));

            // In these three states the user lists are not yet taken from the external repository;
            // they come from the initialization process record.
            if (applicationSettings.getState() == ApplicationStateType.REGISTERED
                    || applicationSettings.getState() == ApplicationStateType.INITIALIZING 
                    || applicationSettings.getState() == ApplicationStateType.INITIALIZATION_ERROR) {
                //
                // Неопределенное состояние. Требуется исследование.
                //
                final ApplicationInitializationProcess initializationProcess = 
                    transactionOperations.execute( status -> 
                        initializationProcessRepository.find(applicationId).orElse(null)
                );
                if (initializationProcess == null) { 
                    continue; 
                }
                List<AppUserList> applicationUserLists;
                // A newly created application carries its user lists in the create context, while
                // a registered one already has them in the external repository.
                if (initializationProcess.isNew()) {
                    applicationUserLists = 
                        initializationProcess.getCreateContext().getAppUserLists();
                } else if (initializationProcess.isRegister()) { 
                    applicationUserLists = externalUserListRepository.getUserLists(applicationId);
                } else {
                    throw new IllegalStateException(
                        "Developer error: unsupported initialization process type."
                    );
                }
                // Unlike the branch below, this path requires a default user list: if none of the
                // lists is flagged as default, the lookup fails with IllegalStateException instead
                // of returning a null default.
                return buildApplicationInfo(
                    applicationSettings.getSettings(),
                    applicationUserLists.stream()
                        .map(AppUserList::userListId)
                        .collect(Collectors.toList()),
                    applicationUserLists.stream()
                        .filter(AppUserList::isDefault)
                        .findFirst()
                        .map(AppUserList::userListId)
                        .orElseThrow(() -> 
                            new IllegalStateException(
                                "Default user list for " 
                                + applicationId 
                                + " not found."
                            )
                        ),
                    new ApplicationState(
                        applicationSettings.getSettings().applicationId(), 
                        applicationSettings.getState()
                    ),
                    applicationSettings.getErrorMessage()
                );
            }

            final IApplicationExternalUserListRepository.ApplicationUserListInfo userListInfo;
            // When the external data is not available, the info is built with an empty user list
            // and a null default, and no external call is made.
            if (applicationSettings.getSettings().isExternalAvailable()) {
                userListInfo = externalUserListRepository.getApplicationUserListsInfo(applicationId);
            } else {
                userListInfo = null;
            }
            return buildApplicationInfo(
                applicationSettings.getSettings(),
                userListInfo != null ? userListInfo.userLists : Collections.emptyList(),
                userListInfo != null ? userListInfo.defaultUserList : null,
                new ApplicationState(
                    applicationSettings.getSettings().applicationId(), applicationSettings.getState()
                ),
                applicationSettings.getErrorMessage()
            );
        }

        // Reached only when both passes found an uninitialized state without an initialization
        // process record.
        throw new ApplicationNotFoundException(applicationId);
    }

    /**
     * Получить информацию об инстансах приложений по нескольким фильтрам
     *
     * @param types типы приложений для отбора
     * @return Информация об инстансах приложений
     *
     */
    @Nonnull
    private List<ApplicationInfo> listApplicationInfos(ApplicationSettings.ApplicationType... types) {
        // Each listed application is resolved through getApplicationInfo, so N applications cost N
        // separate settings reads.
        final List<ApplicationInfo> result = new ArrayList<>();
        for (ApplicationSettings.ApplicationSettingsBuilder applicationSettings : applicationSettingsRepository.list(types)) {
            try {
                // An application removed between the listing and this lookup is skipped instead of
                // failing the whole list.
                result.add(getApplicationInfo(applicationSettings.getApplicationId()));
            } catch (ApplicationNotFoundException ignore) {
                // Additionaly check is required - usually, this exception should not occur
            }
        }
        return result;
    }

    /**
     * The three branches differ only in the cast, which selects the matching setSettings overload
     * on the builder. Any settings that are neither Ans nor Embedded must be
     * DefaultApplicationSettings, or the cast throws ClassCastException.
     */
    @Nonnull
    private ApplicationInfo buildApplicationInfo(
        final ApplicationSettings applicationSettings,
        final List<UUID> userLists,
        final UUID defaultUserList,
        final ApplicationState state,
        final @Nullable ApplicationErrorMessage applicationErrorMessage
    ) {
        final ApplicationInfo applicationInfo;
        if (applicationSettings instanceof AnsApplicationSettings) {
            applicationInfo = new ApplicationInfo.Builder()
                .setApplicationState(state)
                .setApplicationSettings((AnsApplicationSettings) applicationSettings)
                .setApplicationDataState(getApplicationDataState(state))
                .setApplicationConfigurationState(getApplicationProjectState(state))
                .setApplicationErrorMessage(applicationErrorMessage)
                .setUserLists(userLists, defaultUserList)
                .build();
        } else if (applicationSettings instanceof EmbeddedApplicationSettings) {
            applicationInfo = new ApplicationInfo.Builder()
                .setApplicationState(state)
                .setApplicationSettings((EmbeddedApplicationSettings) applicationSettings)
                .setApplicationDataState(getApplicationDataState(state))
                .setApplicationConfigurationState(getApplicationProjectState(state))
                .setApplicationErrorMessage(applicationErrorMessage)
                .setUserLists(userLists, defaultUserList)
                .build();
        } else {
            applicationInfo = new ApplicationInfo.Builder()
                .setApplicationState(state)
                .setApplicationSettings((DefaultApplicationSettings) applicationSettings)
                .setApplicationDataState(getApplicationDataState(state))
                .setApplicationConfigurationState(getApplicationProjectState(state))
                .setApplicationErrorMessage(applicationErrorMessage)
                .setUserLists(userLists, defaultUserList)
                .build();
        }
        return applicationInfo;
    }
    
    @Nonnull
    private ApplicationDataState getApplicationDataState(ApplicationState state) {
        // The data state is queried only for STOPPED, RUNNING and CONVERSION_ERROR. For example,
        // CONVERSION_ERROR gets a real data state here, but UNKNOWN for the project state below.
        if (ApplicationStateType.STOPPED == state.getStateThatMayBeUnavailable()
            || ApplicationStateType.RUNNING == state.getStateThatMayBeUnavailable()
            || ApplicationStateType.CONVERSION_ERROR == state.getStateThatMayBeUnavailable()
        ) {
            return stateSupport.getDataState(state.getApplicationId());
        }
        return ApplicationDataState.UNKNOWN;
    }

    private ApplicationProjectState getApplicationProjectState(ApplicationState state) {
        // The project state is queried only for STOPPED, RUNNING and UPDATE_ERROR. For example,
        // UPDATE_ERROR gets a real project state but UNKNOWN for the data state.
        if (ApplicationStateType.STOPPED == state.getStateThatMayBeUnavailable()
            || ApplicationStateType.RUNNING == state.getStateThatMayBeUnavailable()
            || ApplicationStateType.UPDATE_ERROR == state.getStateThatMayBeUnavailable()
        ) {
            return stateSupport.getProjectState(state.getApplicationId());
        }
        return ApplicationProjectState.UNKNOWN;
    }

}
