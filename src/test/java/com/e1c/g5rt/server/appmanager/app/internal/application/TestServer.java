package com.e1c.g5rt.server.appmanager.app.internal.application;

import com.e1c.chassis.app.lifecycle.AppManagerServer;
import com.e1c.chassis.app.runtime.api.ShutdownRequest;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSettings;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSourcePersistent;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSourceTransient;
import com.e1c.g5rt.app.manager.domain.application.FileDatabaseSettings;
import com.e1c.g5rt.app.manager.domain.application.read.ApplicationInfo;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.server.appmanager.app.api.application.AnsApplicationSettingsRequest;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationReadApi;
import com.e1c.g5rt.server.appmanager.app.api.application.DefaultApplicationRequest;
import com.e1c.g5rt.server.appmanager.app.internal.application.appengine.support.ApplicationProjectUpdater;
import com.e1c.g5rt.server.authmanager.system.SystemAuthManager;
import com.e1c.g5rt.utils.crypto.CryptoUtils;
import com.e1c.g5rt.standin.lifecycle.ConsoleApplication;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.util.List;

/**
 * The program started by the stand-in runtime on a test's directory, with helpers that create
 * applications through the module's own services.
 */
public final class TestServer implements AutoCloseable {

    /** The running program. */
    public final AppManagerServer server;

    private TestServer(AppManagerServer server) {
        this.server = server;
    }

    /** Starts the program on the directory. */
    public static TestServer start(Path dir) {
        return new TestServer(AppManagerServer.start(dir));
    }

    /** A bean of the running context. */
    public <T> T bean(Class<T> type) {
        return server.getContext().getBean(type);
    }

    /** The id of the bundled console application, which the start creates. */
    public G5ApplicationId console() {
        return bean(ApplicationReadApi.class).listEmbeddedSettings().stream()
            .filter(s -> s.getSettings().publicationUri().equals(ConsoleApplication.PUBLICATION_URI))
            .findAny().orElseThrow().getSettings().applicationId();
    }

    /** Creates an analytics application with a SQLite database, initialized from the console's project. */
    public ApplicationInfo createAns(String publicationUri, String v8Url) {
        G5ApplicationId id = newId();
        var request = new AnsApplicationSettingsRequest.Builder().publicationUri(publicationUri).displayName(publicationUri)
            .v8Url(v8Url).build();
        return create(bean(ApplicationSettingsBuilderDiscoverer.class).resolveSettings(request, id,
            bean(SystemAuthManager.class)));
    }

    /** Creates a default application with a file database, initialized from the console's project. */
    public ApplicationInfo createDefault(String publicationUri) {
        G5ApplicationId id = newId();
        var request = new DefaultApplicationRequest.Builder().publicationUri(publicationUri).displayName(publicationUri)
            .databaseSettings(FileDatabaseSettings.create(bean(ApplicationReadApi.class).getApplicationsInstance(),
                publicationUri))
            .build();
        return create(bean(ApplicationSettingsBuilderDiscoverer.class).resolveSettings(request, id,
            bean(SystemAuthManager.class)));
    }

    /** The console's project, resolved as a persisted source of the application. */
    public ApplicationSourcePersistent consoleSource(G5ApplicationId id) {
        DefaultApplicationManagementService service = bean(DefaultApplicationManagementService.class);
        try {
            return service.sourceResolver.resolve(ApplicationSourceTransient.build(id,
                service.loadResource("classpath:standin/console/")));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Puts the console's project aside as a prepared update of the application, as an update leaves it pending. */
    public void prepareUpdate(G5ApplicationId id) {
        bean(ApplicationProjectUpdater.class).updateConfiguration(
            bean(DefaultApplicationManagementService.class).getSettings(id), consoleSource(id));
    }

    private ApplicationInfo create(ApplicationSettings settings) {
        DefaultApplicationManagementService service = bean(DefaultApplicationManagementService.class);
        return service.runOperation(settings.applicationId(), context -> service.create(settings,
            service.buildUserLists(settings, List.of(), null, true), consoleSource(settings.applicationId()), context),
            "test").getResult().block();
    }

    private static G5ApplicationId newId() {
        return new G5ApplicationId(CryptoUtils.generateSecureRandomBytes());
    }

    @Override
    public void close() {
        server.stop(ShutdownRequest.ofReason("test"));
    }
}
