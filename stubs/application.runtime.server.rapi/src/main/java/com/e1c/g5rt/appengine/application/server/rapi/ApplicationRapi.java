package com.e1c.g5rt.appengine.application.server.rapi;

import com.e1c.g5.runtime.core.context.rapi.ApplicationContext2;
import com.e1c.g5.runtime.core.context.rapi.ApplicationId;
import com.e1c.g5.runtime.core.context.rapi.ClientContext;
import com.e1c.g5rt.appengine.application.server.rapi.entry.ProjectEntry;
import com.e1c.g5rt.appengine.application.server.rapi.reflection.ReflectionDatabase;
import com.e1c.g5rt.appengine.core.pult.rapi.PultStatisticsProvider;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;

import java.util.Optional;

/**
 * The engine's main entry point. Objects it hands out stay usable after the call that obtained them returned.
 */
public interface ApplicationRapi {
    ReflectionDatabase openReflectionDatabase(ApplicationId id, ClientContext ctx);

    DatabaseInitializer initializer();

    /** The task that starts the application once, for example so that a data migration takes effect. */
    Runnable startApplication(ApplicationContext2 ctx, boolean flag);

    BinaryStore getBinaryStore(ApplicationContext2 ctx);

    AccessControlRapi getAccessControlRapi(ApplicationContext2 ctx);

    void convertData(ApplicationContext2 ctx);

    /** The installed project of the application. */
    ProjectEntry getProjectEntry(ApplicationContext2 ctx);

    ProjectReader getProjectReader();

    PultStatisticsProvider getPultStatisticsProvider();

    UserRapi getUserRapi(ApplicationContext2 ctx);

    EventLogRapi getEventLogRapi(ApplicationContext2 ctx);

    AnalyticsService getAnalyticsService(ApplicationContext2 ctx, boolean create);

    AnsSettingsRapi getAnsSettingsRapi(ApplicationContext2 ctx);

    ApplicationRuntime getApplicationRuntime(ApplicationContext2 ctx);

    PublicationRapi getPublicationRapi();

    /** The running request with this origin id; empty when the engine does not know it. */
    Optional<RequestInfo> findRequest(G5ApplicationId appId, String originId);

    /** Interrupts a running request; false when there is no such request. */
    boolean interrupt(G5ApplicationId appId, String requestId);
}
