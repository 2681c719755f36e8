package com.e1c.g5rt.standin.runtime.server;

import com.e1c.g5.runtime.core.context.rapi.ApplicationContext2;
import com.e1c.g5.runtime.core.context.rapi.ApplicationId;
import com.e1c.g5.runtime.core.context.rapi.ClientContext;
import com.e1c.g5rt.appengine.application.server.rapi.AccessControlRapi;
import com.e1c.g5rt.appengine.application.server.rapi.AnalyticsService;
import com.e1c.g5rt.appengine.application.server.rapi.AnsSettingsRapi;
import com.e1c.g5rt.appengine.application.server.rapi.ApplicationRapi;
import com.e1c.g5rt.appengine.application.server.rapi.ApplicationRuntime;
import com.e1c.g5rt.appengine.application.server.rapi.BinaryStore;
import com.e1c.g5rt.appengine.application.server.rapi.DatabaseInitializer;
import com.e1c.g5rt.appengine.application.server.rapi.EventLogRapi;
import com.e1c.g5rt.appengine.application.server.rapi.ProjectReader;
import com.e1c.g5rt.appengine.application.server.rapi.PublicationRapi;
import com.e1c.g5rt.appengine.application.server.rapi.RequestInfo;
import com.e1c.g5rt.appengine.application.server.rapi.UserRapi;
import com.e1c.g5rt.appengine.application.server.rapi.entry.ProjectEntry;
import com.e1c.g5rt.appengine.application.server.rapi.entry.ProjectStatus;
import com.e1c.g5rt.appengine.application.server.rapi.reflection.ReflectionDatabase;
import com.e1c.g5rt.appengine.core.pult.rapi.PultStatisticsCategory;
import com.e1c.g5rt.appengine.core.pult.rapi.PultStatisticsProvider;
import com.e1c.g5rt.appengine.core.pult.rapi.RawPultStatistics;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.standin.runtime.requests.RunningRequests;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.threeten.bp.Instant;

/**
 * Stand-in: the application engine. It runs no application code and serves no clients; it keeps each application's
 * project, metadata, view data, binary objects, users and settings in files (see {@link ApplicationDataStore}) so
 * that they can be installed, updated, exported and imported.
 */
@Component("StandIn.ApplicationRapi")
public class StandInApplicationRapi implements ApplicationRapi, PultStatisticsProvider {
    private final ApplicationDataStore store;
    @Autowired
    private RunningRequests requests;

    @Autowired
    public StandInApplicationRapi(ApplicationDataStore store) {
        this.store = store;
    }

    @Override
    public ReflectionDatabase openReflectionDatabase(ApplicationId id, ClientContext ctx) {
        return new AppReflection(store.get(id.getId()));
    }

    @Override
    public DatabaseInitializer initializer() {
        return (publicationUri, schema, id, ctx) -> store.get(id.getId()).reset(schema.getFormat().toLong(),
                publicationUri);
    }

    /** The stand-in runs no application code: starting only loads the application's state. */
    @Override
    public Runnable startApplication(ApplicationContext2 ctx, boolean flag) {
        AppData app = store.get(ctx);
        return app::status;
    }

    @Override
    public BinaryStore getBinaryStore(ApplicationContext2 ctx) {
        return new AppBlobs(store.get(ctx));
    }

    @Override
    public AccessControlRapi getAccessControlRapi(ApplicationContext2 ctx) {
        return store.get(ctx);
    }

    /** Brings the data to the engine's format; the stand-in's data layout is the same in every format. */
    @Override
    public void convertData(ApplicationContext2 ctx) {
        store.get(ctx).update(s -> s.format = AppData.CURRENT_FORMAT);
    }

    @Override
    public ProjectEntry getProjectEntry(ApplicationContext2 ctx) {
        return store.get(ctx).projectEntry();
    }

    @Override
    public ProjectReader getProjectReader() {
        return path -> new ProjectFolder(Path.of(path)).entry(ProjectStatus.NOT_INSTALLED);
    }

    @Override
    public PultStatisticsProvider getPultStatisticsProvider() {
        return this;
    }

    @Override
    public UserRapi getUserRapi(ApplicationContext2 ctx) {
        return new AppUsers(store.get(ctx));
    }

    @Override
    public EventLogRapi getEventLogRapi(ApplicationContext2 ctx) {
        return store.get(ctx);
    }

    @Override
    public AnalyticsService getAnalyticsService(ApplicationContext2 ctx, boolean create) {
        return store.get(ctx);
    }

    @Override
    public AnsSettingsRapi getAnsSettingsRapi(ApplicationContext2 ctx) {
        return store.get(ctx);
    }

    @Override
    public ApplicationRuntime getApplicationRuntime(ApplicationContext2 ctx) {
        return new AppRuntime(store.get(ctx));
    }

    @Override
    public PublicationRapi getPublicationRapi() {
        return (publicationUri, id, ctx) -> store.get(id.getId()).update(s -> s.publicationUri = publicationUri);
    }

    @Override
    public Optional<RequestInfo> findRequest(G5ApplicationId appId, String originId) {
        return requests.find(appId, originId);
    }

    @Override
    public boolean interrupt(G5ApplicationId appId, String requestId) {
        return requests.interrupt(appId, requestId);
    }

    @Override
    public RawPultStatistics getRawStatistics(ApplicationContext2 ctx) {
        AppData app = store.get(ctx);
        return new RawPultStatistics(Instant.ofEpochMilli(app.read(s -> s.createdAt)), Instant.now(),
                statistics(app));
    }

    /** The stand-in keeps no history: every period gets the current counts. */
    @Override
    public Map<PultStatisticsCategory, Map<String, BigDecimal>> getStatistics(ApplicationContext2 ctx, Instant start,
            Instant end) {
        return statistics(store.get(ctx));
    }

    private static Map<PultStatisticsCategory, Map<String, BigDecimal>> statistics(AppData app) {
        Map<String, BigDecimal> common = new LinkedHashMap<>();
        common.put("users", BigDecimal.valueOf(app.read(s -> s.content.users.size())));
        common.put("sourceFiles", BigDecimal.valueOf(FileTree.files(app.dir("src")).size()));
        common.put("metadataObjects", BigDecimal.valueOf(app.metadataIds().size()));
        List<String> blobs = FileTree.files(app.dir("blobs"));
        common.put("binaryObjects", BigDecimal.valueOf(blobs.stream().filter(n -> n.endsWith(".json")).count()));
        Map<PultStatisticsCategory, Map<String, BigDecimal>> result = new EnumMap<>(PultStatisticsCategory.class);
        result.put(PultStatisticsCategory.COMMON, common);
        result.put(PultStatisticsCategory.INTEGRATION_BUS, Map.of());
        result.put(PultStatisticsCategory.ENGINE, Map.of("dataFormat", BigDecimal.valueOf(app.read(s -> s.format))));
        return result;
    }
}
