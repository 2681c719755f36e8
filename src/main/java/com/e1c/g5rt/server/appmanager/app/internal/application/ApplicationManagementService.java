/*
 * Runs operations on analytics applications: silent conversion and update, registering an API
 * client, writing the v8 URL, user access info and connection settings, and reading access info
 * and connection settings. Every method except readUserAccessInfo wraps its work in runOperation
 * and follows the same order. It loads the stateful settings once, derives the state and rejects a
 * state the AnsApplicationOperation forbids. It then rejects settings that are not
 * AnsApplicationSettings and, in most methods, checks the target version. The narrower operations
 * also require the cached data state to be UP_TO_DATE before they call settingsService or
 * botUserManager. The state cache, cache manager, settings provider and persist helpers used here
 * are inherited from AbstractApplicationService.
 */
package com.e1c.g5rt.server.appmanager.app.internal.application;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.g5rt.app.manager.domain.application.AnsApplicationOperation;
import com.e1c.g5rt.app.manager.domain.application.AnsApplicationSettings;
import com.e1c.g5rt.app.manager.domain.application.ApplicationDataState;
import com.e1c.g5rt.app.manager.domain.application.ApplicationProjectState;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSettings;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSourcePersistent;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSourceTransient;
import com.e1c.g5rt.app.manager.domain.application.ApplicationState;
import com.e1c.g5rt.app.manager.domain.application.ApplicationStateType;
import com.e1c.g5rt.app.manager.domain.application.CompoundVersion;
import com.e1c.g5rt.app.manager.domain.application.Version;
import com.e1c.g5rt.app.manager.domain.application.read.ApplicationInfo;
import com.e1c.g5rt.app.manager.domain.application.read.StatefulApplicationSettings;
import com.e1c.g5rt.app.manager.domain.client.RegisteredClientApplication;
import com.e1c.g5rt.appengine.application.server.rapi.UserAccessInfo;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.server.appmanager.app.api.application.AnsApplicationReadApi;
import com.e1c.g5rt.server.appmanager.app.api.application.AnsApplicationWriteApi;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationInitializationException;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationInternalException;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationOperationException;
import com.e1c.g5rt.server.appmanager.app.api.application.NotUpToDateException;
import static com.e1c.g5rt.server.appmanager.app.internal.IMessageList.Messages;
import com.e1c.g5rt.server.appmanager.app.internal.application.appengine.support.AnsSettingsService;
import com.e1c.g5rt.server.appmanager.repo.external.api.IApplicationExternalUserListRepository;
import com.e1c.g5rt.server.operations.Operation;
import com.e1c.g5rt.usermanager.api.IAccessToken;
import com.e1c.g5rt.usermanager.api.IUser;
import com.e1c.g5rt.utils.crypto.CryptoUtils;
import com.google.common.base.Strings;

import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Service;

/**
 * Implements ANS application operations.
 */
@Service("AppManager.AnsApplicationManagementService")
@SuppressWarnings("unused") //Spring initialization
public class ApplicationManagementService extends AbstractApplicationService implements AnsApplicationWriteApi, AnsApplicationReadApi {
    private final Logger log = LoggerFactory.getLogger(getClass());
    /**
     * Reads and writes the analytics-specific values per application id: the v8 URL, user access
     * info and connection settings. The other collaborators used in this class come from the
     * superclass.
     */
    @Autowired
    private AnsSettingsService settingsService;

    @Nonnull
    @Override
    public Operation<ApplicationInfo> convertAndUpdateSilent(
            G5ApplicationId applicationId,
            CompoundVersion targetVersion,
            String resourceUri,
            @Nullable Boolean activate) {
        // The lambda runs as an Operation bound to applicationId; the string passed after it is
        // that operation's description.
        return runOperation(applicationId, context -> {
            log.info("Starting analytics application convert and update.");

            // The settings are looked up once, and both stateFromOptional and settingsFromOptional
            // derive from the same Optional, so state and settings come from one read.
            final Optional<StatefulApplicationSettings> statefulSettings = applicationSettingsProvider.findStatefulSettings(applicationId);
            final ApplicationState initialState = stateFromOptional(applicationId, statefulSettings);
            // The state check comes before any side effect, so a forbidden state throws
            // ApplicationOperationException before a safepoint is created.
            checkOperationAllowed(AnsApplicationOperation.CONVERT_AND_UPDATE_SILENT, initialState);

            final ApplicationSettings initialSettings = settingsFromOptional(applicationId, statefulSettings);

            // A safepoint is made only when the settings ask for a backup on update and the
            // current state is neither UPDATE_ERROR nor CONVERSION_ERROR; a call made while in one
            // of those error states skips it.
            if (initialSettings.needsBackupOnUpdate() &&
                    initialState.getState() != ApplicationStateType.UPDATE_ERROR &&
                    initialState.getState() != ApplicationStateType.CONVERSION_ERROR) {
                createSafepoint(initialSettings, context);
            }
            if (!(initialSettings instanceof AnsApplicationSettings)) {
                throw new UnsupportedOperationException(
                        "ConvertAndUpdate supported only for analytics applications.");
            }

            checkVersion(initialSettings, targetVersion);

            final ApplicationState convertedState;
            ApplicationDataState dataState = stateCache.getDataState(applicationId);
            // Conversion runs only when the data needs conversion and the application is not in
            // UPDATE_ERROR. For example, NEEDS_CONVERSION with UPDATE_ERROR skips conversion, and
            // the update starts from initialState.
            if (ApplicationDataState.NEEDS_CONVERSION == dataState &&
                    ApplicationStateType.UPDATE_ERROR != initialState.getState()) {
                // The conversion outcome is persisted before the update starts, so the update
                // works on the converted state rather than the initial one.
                convertedState = persistOutcome(convertState(initialState, initialSettings), initialSettings);
                log.info("[applicationId={}] Analytics application convert done.", applicationId);
            } else {
                convertedState = null;
            }

            final ApplicationState stateToUpdate = convertedState == null ? initialState : convertedState;
            final Resource resource;
            try {
                // An IOException while loading the resource is rethrown as
                // ApplicationInternalException carrying the same localized message and the cause.
                resource = loadResource(resourceUri);
            } catch (IOException e) {
                throw new ApplicationInternalException(e::getLocalizedMessage, e);
            }

            // The loader is lazy: the source is resolved from the resource only when runUpdate
            // invokes the supplier, not here.
            Supplier<ApplicationSourcePersistent> loader = () -> sourceResolver.resolve(ApplicationSourceTransient.build(applicationId, resource));

            final ApplicationActionOutcome outcome;
            try {
                // The update runs inside cacheManager.supplyAndCacheStates, which is given
                // UP_TO_DATE and COMPATIBLE as the data and project states for this application
                // along with the runUpdate supplier.
                outcome = cacheManager.supplyAndCacheStates(applicationId,
                        ApplicationDataState.UP_TO_DATE, ApplicationProjectState.COMPATIBLE,
                        () -> runUpdate(stateToUpdate, initialSettings, loader, false, context));
            } catch (ApplicationInitializationException e) {
                // Initialization failures from the update are wrapped the same way as resource
                // loading failures.
                throw new ApplicationInternalException(e::getLocalizedMessage, e);
            }

            // currentSettings starts as the initial settings and is replaced only if the v8 URL
            // has to be restored, so the returned info reflects the restored value.
            ApplicationState finalState = persistOutcome(outcome, initialSettings);
            ApplicationSettings currentSettings = initialSettings;

            AnsApplicationSettings ansApplicationSettings = (AnsApplicationSettings) initialSettings;
            // If the stored v8Url is null or empty, it is read back from settingsService, and the
            // rebuilt settings are written to the repository by restoreV8Url.
            if (Strings.isNullOrEmpty(ansApplicationSettings.v8Url())) {
                currentSettings = restoreV8Url(ansApplicationSettings);
            }

            // A null activate is treated like false; only Boolean.TRUE moves the final state
            // through prepareForStartup.
            if (activate != null && activate) {
                finalState = prepareForStartup(currentSettings, finalState);
            }

            log.info("[applicationId={}] Analytics application update done.", applicationId);
            // The result combines the final state and the current settings with the application's
            // user lists and its default user list.
            IApplicationExternalUserListRepository.ApplicationUserListInfo listsInfo = getUserListInfo(applicationId);
            return createApplicationInfo(finalState, currentSettings,
                    listsInfo.userLists, listsInfo.defaultUserList);
        }, "Silent conversion and update of the application " + describeId(applicationId));
    }

    @Nonnull
    @Override
    public Operation<RegisteredClientApplication> writeApiClient(
            G5ApplicationId applicationId, CompoundVersion targetVersion) {
        return runOperation(applicationId, context -> {

            final Optional<StatefulApplicationSettings> statefulSettings = applicationSettingsProvider.findStatefulSettings(applicationId);
            final ApplicationState initialState = stateFromOptional(applicationId, statefulSettings);
            checkOperationAllowed(AnsApplicationOperation.WRITE_API_CLIENT, initialState);


            final ApplicationSettings initialSettings = settingsFromOptional(applicationId, statefulSettings);

            if (!(initialSettings instanceof AnsApplicationSettings)) {
                throw new UnsupportedOperationException(
                        "writeApiClient supported only for analytics applications.");
            }

            checkVersion(initialSettings, targetVersion);

            // This method throws NotUpToDateException when the data is in any other state; the
            // message carries the application id, the expected UP_TO_DATE and the actual state.
            ApplicationDataState dataState = stateCache.getDataState(applicationId);
            if (dataState != ApplicationDataState.UP_TO_DATE) {
                throw new NotUpToDateException(() ->
                        Messages.cannotRegisterApiClientNotUpToDate(
                                applicationId.serializeToString(),
                                ApplicationDataState.UP_TO_DATE,
                                dataState)
                );
            }

            log.info("Analytics application HTTP API change requested.");

            // The bot user comes from the application's default user list and is created there if
            // absent. The random password is registered together with a new access token, and the
            // same plain password is returned to the caller.
            IUser botUser = botUserManager.findOrCreateBotUser(applicationId);
            String password = CryptoUtils.generateSecureRandomString();
            IAccessToken token = botUserManager.createAccessToken(botUser, password);
            // The settings are persisted unchanged, and only after the token has been created; if
            // token creation throws, this step never runs.
            persistSettings(initialSettings);

            return new RegisteredClientApplication(token.clientId(), password);
        }, "API client is being written for application " + describeId(applicationId));
    }

    @Nonnull
    @Override
    public Operation<Void> writeV8Url(
            G5ApplicationId applicationId, CompoundVersion targetVersion, String v8Url) {
        return runOperation(applicationId, context -> {

            final Optional<StatefulApplicationSettings> statefulSettings = applicationSettingsProvider.findStatefulSettings(applicationId);
            final ApplicationState initialState = stateFromOptional(applicationId, statefulSettings);
            checkOperationAllowed(AnsApplicationOperation.WRITE_V8_URL, initialState);


            final ApplicationSettings initialSettings = settingsFromOptional(applicationId, statefulSettings);

            if (!(initialSettings instanceof AnsApplicationSettings)) {
                throw new UnsupportedOperationException(
                        "writeV8Url supported only for analytics applications.");
            }

            checkVersion(initialSettings, targetVersion);

            ApplicationDataState dataState = stateCache.getDataState(applicationId);
            if (dataState != ApplicationDataState.UP_TO_DATE) {
                throw new NotUpToDateException(() ->
                        Messages.cannotSetV8UrlNotUpToDate(
                                applicationId.serializeToString(),
                                ApplicationDataState.UP_TO_DATE,
                                dataState)
                );
            }

            // The URL reaches settingsService first; only afterwards is the settings record
            // rebuilt and saved.
            settingsService.writeV8Url(applicationId, v8Url);

            // The rebuilt settings keep every other field and get the new v8Url plus a new
            // external Version built from "ApplicationSettings" and the application id.
            AnsApplicationSettings newSettings = AnsApplicationSettings.builder((AnsApplicationSettings) initialSettings)
                    .setV8Url(v8Url)
                    .setExternalVersion(new Version("ApplicationSettings", initialSettings.applicationId()))
                    .build();

            log.info("Analytics application v8Url change requested.");

            saveSettings(newSettings);

            // Void operations complete with a null result.
            return null;
        }, "V8 Url is being written for application " + describeId(applicationId));
    }

    @Nonnull
    @Override
    public Operation<Void> writeUserAccessInfo(G5ApplicationId applicationId, CompoundVersion targetVersion, List<String> usersWhoHasAccessToSite, boolean publicSite) {
        return runOperation(applicationId, context -> {

            final Optional<StatefulApplicationSettings> statefulSettings = applicationSettingsProvider.findStatefulSettings(applicationId);
            final ApplicationState initialState = stateFromOptional(applicationId, statefulSettings);
            checkOperationAllowed(AnsApplicationOperation.WRITE_USER_ACCESS_INFO, initialState);


            final ApplicationSettings initialSettings = settingsFromOptional(applicationId, statefulSettings);

            if (!(initialSettings instanceof AnsApplicationSettings)) {
                throw new UnsupportedOperationException(
                        "writeUserAccessInfo supported only for analytics applications.");
            }

            checkVersion(initialSettings, targetVersion);

            ApplicationDataState dataState = stateCache.getDataState(applicationId);
            if (dataState != ApplicationDataState.UP_TO_DATE) {
                throw new NotUpToDateException(() ->
                        Messages.cannotWriteUserAccessNotUpToDate(
                                applicationId.serializeToString(),
                                ApplicationDataState.UP_TO_DATE,
                                dataState)
                );
            }

            log.info("Analytics application userAccessInfo change requested.");

            // The user list and publicSite flag are sent together as one UserAccessInfo; the
            // unchanged settings are persisted afterwards.
            UserAccessInfo userAccessInfo = new UserAccessInfo(usersWhoHasAccessToSite, publicSite);
            settingsService.writeUserAccessInfo(applicationId, userAccessInfo);

            persistSettings(initialSettings);

            return null;
        }, "User access info is being written for application " + describeId(applicationId));
    }

    @Nonnull
    @Override
    public UserAccessInfo readUserAccessInfo(G5ApplicationId applicationId) {
        final ApplicationState initialState = getApplicationState(applicationId);
        final ApplicationSettings initialSettings = getSettings(applicationId);

        if (!(initialSettings instanceof AnsApplicationSettings)) {
            throw new UnsupportedOperationException(
                    "readUserAccessInfo supported only for analytics applications.");
        }

        // The checks run in order: application type, then application state, then data state. Only
        // the first can throw.
        if (!AnsApplicationOperation.READ_USER_ACCESS_INFO.canDoOperation(initialState.getState())) {
            return UserAccessInfo.EMPTY;
        }
        if (stateCache.getDataState(applicationId) != ApplicationDataState.UP_TO_DATE) {
            return UserAccessInfo.EMPTY;
        }

        return settingsService.readUserAccessInfo(applicationId);
    }

    @Nonnull
    @Override
    public Operation<Void> writeConnectionSettings(G5ApplicationId applicationId, String connectionSettings) {
        return runOperation(applicationId, context -> {

            final Optional<StatefulApplicationSettings> statefulSettings = applicationSettingsProvider.findStatefulSettings(applicationId);
            final ApplicationState initialState = stateFromOptional(applicationId, statefulSettings);
            checkOperationAllowed(AnsApplicationOperation.WRITE_CONNECTION_SETTINGS, initialState);


            final ApplicationSettings initialSettings = settingsFromOptional(applicationId, statefulSettings);

            if (!(initialSettings instanceof AnsApplicationSettings)) {
                throw new UnsupportedOperationException(
                        "writeConnectionSettings supported only for analytics applications.");
            }

            ApplicationDataState dataState = stateCache.getDataState(applicationId);
            if (dataState != ApplicationDataState.UP_TO_DATE) {
                throw new NotUpToDateException(() ->
                        Messages.cannotWriteConnectionSettingsNotUpToDate(
                                applicationId.serializeToString(),
                                ApplicationDataState.UP_TO_DATE,
                                dataState)
                );
            }

            log.info("Analytics application connectionSettings change requested.");

            settingsService.writeConnectionSettings(applicationId, connectionSettings);

            return null;
        }, "Connection settings is being written for application " + describeId(applicationId));
    }

    @Nonnull
    @Override
    public Operation<String> readConnectionSettings(G5ApplicationId applicationId) {
        return runOperation(applicationId, context -> {

            final Optional<StatefulApplicationSettings> statefulSettings = applicationSettingsProvider.findStatefulSettings(applicationId);
            final ApplicationState initialState = stateFromOptional(applicationId, statefulSettings);
            checkOperationAllowed(AnsApplicationOperation.READ_CONNECTION_SETTINGS, initialState);


            final ApplicationSettings initialSettings = settingsFromOptional(applicationId, statefulSettings);

            if (!(initialSettings instanceof AnsApplicationSettings)) {
                throw new UnsupportedOperationException(
                        "readConnectionSettings supported only for analytics applications");
            }

            ApplicationDataState dataState = stateCache.getDataState(applicationId);
            if (dataState != ApplicationDataState.UP_TO_DATE) {
                throw new NotUpToDateException(() ->
                        Messages.cannotReadConnectionSettingsNotUpToDate(
                                applicationId.serializeToString(),
                                ApplicationDataState.UP_TO_DATE,
                                dataState)
                );
            }

            log.info("Analytics application connectionSettings requested.");

            return settingsService.readConnectionSettings(applicationId);
        }, "Connection settings is being read for application " + describeId(applicationId));
    }

    /**
     * Asks the operation whether the current state type permits it; if not, it throws
     * ApplicationOperationException. The message is built lazily from a supplier with the
     * localized action name, the serialized id and the state.
     */
    private void checkOperationAllowed(AnsApplicationOperation operation, ApplicationState state) {
        if (!operation.canDoOperation(state.getState())) {
            throw new ApplicationOperationException(() ->
                    Messages.cannotDoOperationInState(operation.getLocalizedActionName().get(), state.getApplicationId().serializeToString(),
                            state.getState()));
        }
    }

    /**
     * Reads the v8 URL held by settingsService and copies it into otherwise unchanged settings. It
     * writes the result straight to applicationSettingsRepository and returns it for the caller to
     * use as current settings.
     */
    private AnsApplicationSettings restoreV8Url(AnsApplicationSettings settings) {
        String v8Url = settingsService.readV8Url(settings.applicationId());
        AnsApplicationSettings restoredSettings = AnsApplicationSettings.builder(settings).setV8Url(v8Url).build();
        validate(settings, "restore");
        applicationSettingsRepository.write(restoredSettings);
        return restoredSettings;
    }
}
