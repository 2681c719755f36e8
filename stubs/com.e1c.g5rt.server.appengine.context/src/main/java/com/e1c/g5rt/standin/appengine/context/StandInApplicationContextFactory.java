package com.e1c.g5rt.standin.appengine.context;

import com.e1c.g5.runtime.core.context.rapi.ApplicationContext2;
import com.e1c.g5.runtime.core.context.rapi.ApplicationId;
import com.e1c.g5.runtime.core.context.rapi.ClientContext;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.server.appengine.context.ApplicationContextFactory;

import java.time.Instant;
import java.util.UUID;

import org.springframework.stereotype.Component;
import org.threeten.bp.ZoneId;

/**
 * Stand-in: the engine's context factory, building plain context values from the ids it is given. The engine finds
 * an application's data by its id alone, so the marker, start time and serialized id are not kept.
 */
@Component("StandIn.ApplicationContextFactory")
public class StandInApplicationContextFactory implements ApplicationContextFactory {
    @Override
    public ClientContext createClientContext(String serializedAppId, String connectionString) {
        return new ClientContext(connectionString);
    }

    @Override
    public ApplicationId toApplicationId(G5ApplicationId id) {
        return new ApplicationId(id, null);
    }

    @Override
    public ApplicationId createRuntime(G5ApplicationId id) {
        return new ApplicationId(id, generateId());
    }

    @Override
    public String generateId() {
        return UUID.randomUUID().toString();
    }

    @Override
    public String getVersion() {
        return "1";
    }

    @Override
    public ApplicationContext2 createContext(ApplicationId id, String marker, Instant start, ClientContext client,
            ApplicationContext2 parent, ZoneId timeZone) {
        return new ApplicationContext2(id, client, timeZone);
    }
}
