package com.e1c.g5rt.standin.repoexternal;

import com.e1c.chassis.app.instance.api.IInstance;
import com.e1c.g5rt.app.manager.domain.application.ApplicationErrorMessage;
import com.e1c.g5rt.app.manager.domain.application.ApplicationInitializationProcess;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSettings;
import com.e1c.g5rt.app.manager.domain.application.ApplicationState;
import com.e1c.g5rt.app.manager.domain.application.ApplicationStateType;
import com.e1c.g5rt.app.manager.domain.application.Version;
import com.e1c.g5rt.app.manager.domain.application.read.StatefulApplicationSettings.StatefulApplicationSettingsBuilder;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.server.appmanager.repo.external.api.IApplicationExternalSettingsRepository;
import com.e1c.g5rt.server.appmanager.repo.external.api.IApplicationExternalStateRepository;
import com.e1c.g5rt.standin.repoinstance.JsonFileStore;

import java.util.Optional;

import org.springframework.stereotype.Component;

/**
 * Stand-in: the shared repository of the applications' states and external settings, one record per application in
 * one JSON file. The record's version is the one given with the latest write. The first state written for a new
 * application also stores its user lists (see {@link FileUserListRepository#adoptNewApplicationLists}).
 */
@Component("StandIn.FileExternalRepository")
public class FileExternalRepository implements IApplicationExternalStateRepository, IApplicationExternalSettingsRepository {

    private final JsonFileStore<ExternalRecord> store;
    private final FileUserListRepository userLists;

    /**
     * @param instance gives the data directory
     * @param userLists receives the user lists of new applications
     */
    public FileExternalRepository(IInstance instance, FileUserListRepository userLists) {
        this.store = new JsonFileStore<>(instance, "external-applications", ExternalRecord.class);
        this.userLists = userLists;
    }

    @Override
    public Optional<ApplicationState> readState(G5ApplicationId applicationId) {
        return Optional.ofNullable(store.get(applicationId.toString()))
            .filter(record -> record.state() != null)
            .map(record -> new ApplicationState(applicationId, record.state()));
    }

    @Override
    public void write(ApplicationState state, ApplicationErrorMessage errorMessage, Version externalVersion) {
        G5ApplicationId applicationId = state.getApplicationId();
        synchronized (store) {
            ExternalRecord old = store.get(applicationId.toString());
            store.put(applicationId.toString(),
                new ExternalRecord(old == null ? null : old.settings(), state.getState(), errorMessage, externalVersion));
        }
        userLists.adoptNewApplicationLists(applicationId);
    }

    @Override
    public void write(ApplicationState state, Version externalVersion) {
        write(state, null, externalVersion);
    }

    @Override
    public void write(ApplicationSettings settings) {
        String key = settings.applicationId().toString();
        synchronized (store) {
            ExternalRecord old = store.get(key);
            Version version = settings.compoundVersion().externalVersion();
            store.put(key, old == null
                ? new ExternalRecord(settings, null, null, version)
                : new ExternalRecord(settings, old.state(), old.error(), version != null ? version : old.version()));
        }
    }

    @Override
    public void read(StatefulApplicationSettingsBuilder builder) {
        var settingsBuilder = builder.getSettingsBuilder();
        ExternalRecord record = store.get(settingsBuilder.getApplicationId().toString());
        if (record == null) {
            return;
        }
        if (record.settings() != null) {
            // The domain's create context copies exactly the external part of the settings it holds.
            ApplicationInitializationProcess.CreateContext.builder().setSettings(record.settings()).build()
                .populateNewExternalSettings(settingsBuilder);
        }
        if (record.version() != null) {
            settingsBuilder.setExternalVersion(record.version());
        }
        builder.setStateType(record.state()).setErrorMessage(record.error());
    }

    /** One application's shared record. */
    record ExternalRecord(ApplicationSettings settings, ApplicationStateType state, ApplicationErrorMessage error,
            Version version) {
    }
}
