package com.e1c.g5rt.standin.repoinstance;

import com.e1c.chassis.app.instance.api.IInstance;
import com.e1c.g5rt.app.manager.domain.application.subscriptions.SubscriptionInfo;
import com.e1c.g5rt.server.appmanager.repo.instance.application.IApplicationStateSubscriptionRepository;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

/** Stand-in: the server instance's subscription repository, kept in one JSON file. */
@Component("StandIn.FileSubscriptionRepository")
public class FileSubscriptionRepository implements IApplicationStateSubscriptionRepository {

    private final JsonFileStore<String> store;

    /** @param instance gives the data directory */
    public FileSubscriptionRepository(IInstance instance) {
        store = new JsonFileStore<>(instance, "subscriptions", String.class);
    }

    @Override
    public void put(String subscriptionId, String endpoint) {
        store.put(subscriptionId, endpoint);
    }

    @Override
    public void delete(String subscriptionId) {
        store.remove(subscriptionId);
    }

    @Override
    public List<SubscriptionInfo> list() {
        return store.snapshot().entrySet().stream()
            .map(entry -> new SubscriptionInfo(entry.getKey(), entry.getValue()))
            .collect(Collectors.toList());
    }
}
