package com.e1c.g5rt.standin.runtime.server;

import com.e1c.chassis.app.instance.api.IInstance;
import com.e1c.g5.runtime.core.context.rapi.ApplicationContext2;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;

import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/** Stand-in: the engine's storage of all applications, one directory each under the instance data directory. */
@Component("StandIn.ApplicationDataStore")
public class ApplicationDataStore {
    private final Path root;
    private final Map<G5ApplicationId, AppData> apps = new ConcurrentHashMap<>();

    @Autowired
    public ApplicationDataStore(IInstance instance) {
        this.root = instance.getDataDirectory().resolve("appengine");
    }

    AppData get(G5ApplicationId id) {
        return apps.computeIfAbsent(id, key -> new AppData(root.resolve(key.toString())));
    }

    AppData get(ApplicationContext2 ctx) {
        return get(ctx.getApplicationId().getId());
    }
}
