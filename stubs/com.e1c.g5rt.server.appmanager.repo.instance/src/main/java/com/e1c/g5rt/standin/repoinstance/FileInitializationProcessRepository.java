package com.e1c.g5rt.standin.repoinstance;

import com.e1c.chassis.app.instance.api.IInstance;
import com.e1c.g5rt.app.manager.domain.application.ApplicationInitializationProcess;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.server.appmanager.repo.instance.application.IApplicationInitializationProcessRepository;

import java.util.Optional;

import org.springframework.stereotype.Component;

/** Stand-in: the server instance's initialization process repository, kept in one JSON file. */
@Component("StandIn.FileInitializationProcessRepository")
public class FileInitializationProcessRepository implements IApplicationInitializationProcessRepository {

    private final JsonFileStore<ApplicationInitializationProcess> store;

    /** @param instance gives the data directory */
    public FileInitializationProcessRepository(IInstance instance) {
        store = new JsonFileStore<>(instance, "initialization-processes", ApplicationInitializationProcess.class);
    }

    @Override
    public Optional<ApplicationInitializationProcess> find(G5ApplicationId applicationId) {
        return Optional.ofNullable(store.get(applicationId.toString()));
    }

    @Override
    public void put(ApplicationInitializationProcess process) {
        store.put(process.getApplicationId().toString(), process);
    }

    @Override
    public void delete(G5ApplicationId applicationId) {
        store.remove(applicationId.toString());
    }
}
