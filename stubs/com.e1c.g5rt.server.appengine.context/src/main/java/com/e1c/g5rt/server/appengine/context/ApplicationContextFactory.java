package com.e1c.g5rt.server.appengine.context;

import com.e1c.g5.runtime.core.context.rapi.ApplicationContext2;
import com.e1c.g5.runtime.core.context.rapi.ApplicationId;
import com.e1c.g5.runtime.core.context.rapi.ClientContext;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;

import java.time.Instant;

import org.threeten.bp.ZoneId;

/**
 * Builds the engine contexts of an application from its id and database connection string.
 */
public interface ApplicationContextFactory {
    ClientContext createClientContext(String serializedAppId, String connectionString);

    ApplicationId toApplicationId(G5ApplicationId id);

    /** A new runtime id of the application on every call. */
    ApplicationId createRuntime(G5ApplicationId id);

    String generateId();

    String getVersion();

    ApplicationContext2 createContext(ApplicationId id, String marker, Instant start, ClientContext client,
            ApplicationContext2 parent, ZoneId timeZone);
}
