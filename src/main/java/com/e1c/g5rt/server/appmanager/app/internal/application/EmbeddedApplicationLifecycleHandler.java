/*
 * Starts the embedded applications supplied as EmbeddedApplication beans when the server comes up
 * and shuts them down when it stops. On start it matches the beans to stored embedded settings by
 * publication URI, creates applications for enabled beans that have no stored settings, and waits
 * for the creations and for the operations built from all stored embedded settings. Callbacks
 * receive the application id before creation starts and onStarted after all the waits. If an
 * enabled application's operation fails and it is required, start-up fails with
 * IllegalStateException listing the URIs.
 */
package com.e1c.g5rt.server.appmanager.app.internal.application;

import com.e1c.annotations.Nonnull;
import com.e1c.chassis.app.instance.api.IInstanceProperties;
import com.e1c.chassis.app.lifecycle.api.Activate;
import com.e1c.chassis.app.lifecycle.api.Deactivate;
import com.e1c.chassis.app.lifecycle.api.LifecycleGroup;
import com.e1c.chassis.app.runtime.api.ShutdownRequest;
import com.e1c.g5rt.app.manager.domain.application.read.ApplicationInfo;
import com.e1c.g5rt.app.manager.domain.application.read.StatefulApplicationSettings;
import com.e1c.g5rt.app.manager.domain.database.DatabaseType;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.server.appengine.host.AppEngineHost;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationCreateRequest;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationOperations;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationReadApi;
import com.e1c.g5rt.server.appmanager.app.embedded.spi.EmbeddedApplication;
import com.e1c.g5rt.server.appmanager.app.internal.IMessageList;
import com.e1c.g5rt.server.appmanager.app.internal.TransactionalOperationsBase;
import com.e1c.g5rt.server.http.server.info.HttpServerInfo;
import com.e1c.g5rt.server.operations.Operation;
import com.e1c.g5rt.utils.crypto.CryptoUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("AppManager.EmbeddedApplicationInServerLifecycleHandler")
final class EmbeddedApplicationLifecycleHandler extends TransactionalOperationsBase {
    @Autowired
    private ApplicationReadApi applicationService;
    @Autowired
    private ApplicationShutdownHandler embeddedRunner;
    /**
     * Optional injection, so this stays an empty list when no EmbeddedApplication beans exist.
     */
    @Autowired(required = false)
    private final List<EmbeddedApplication> embeddedApplications = new ArrayList<>();
    @Autowired
    private ApplicationOperations applicationOperations;
    @Autowired
    private HttpServerInfo httpServerInfo;
    @Autowired
    private IInstanceProperties instanceProperties;
    @Autowired
    private AppEngineHost appEngineHost;

    @Activate
    @LifecycleGroup("EmbeddedApplications-Serve")
    void startEmbeddedApplications() {
        // Maps each publication URI to the id its application has or will get, shared by the
        // callbacks and the creation requests.
        var applicationRealIds = new HashMap<String, G5ApplicationId>();

        // Collectors.toMap throws IllegalStateException if two beans share a publication URI.
        var embeddedApplicationsIndexedByUri = embeddedApplications.stream()
                .collect(Collectors.toMap(EmbeddedApplication::getPublicationUri, Function.identity()));
        var allEmbeddedApplications = applicationService.listEmbeddedSettings();
        // Stored embedded settings whose URI matches an enabled bean; their ids are reused below.
        var embeddedApplicationsStartedAlready = allEmbeddedApplications.stream()
                .filter(a -> isEmbeddedRunnable(embeddedApplicationsIndexedByUri, a))
                .collect(Collectors.toList());
        var newApplications = filterNewApplications(embeddedApplicationsStartedAlready.stream()
                .map(ba -> {
                    var publicationUri = ba.getSettings().publicationUri();
                    applicationRealIds.put(publicationUri, ba.getSettings().applicationId());
                    return publicationUri;
                })
                .collect(Collectors.toList()));

        // Each enabled bean without stored settings gets a new id from secure random bytes.
        newApplications.forEach(a -> applicationRealIds.put(a.getPublicationUri(),
                new G5ApplicationId(CryptoUtils.generateSecureRandomBytes())));
        // Runs before any creation starts, so callbacks learn the id even if the creation later
        // fails.
        embeddedApplications.stream()
                .filter(EmbeddedApplication::isEnabled)
                .forEach(a -> {
                    if (a.getLifecycleCallback() != null) {
                        a.getLifecycleCallback().onApplicationIdAssigned(applicationRealIds.get(a.getPublicationUri()));
                    }
                });
        // Creation operations start here; for a bean whose database type is neither FILE nor
        // SQLITE, createApplicationOperation throws AssertionError, which aborts start-up.
        var creations = newApplications.stream().collect(Collectors.toMap(
                ca -> ca, ca -> createApplicationOperation(ca, applicationRealIds.get(ca.getPublicationUri()))
        ));

        // Built from all stored embedded settings, including ones without an enabled bean.
        var stopOperations = embeddedRunner.createStopOperations(allEmbeddedApplications);
        var creationResults = awaitCreations(creations);
        var startResults = awaitRuns(stopOperations);
        // For a URI present in both maps, the result of the stop operation replaces the creation
        // result.
        creationResults.putAll(startResults);
        // Only failures for URIs that exactly match an enabled bean count; for example, a failed
        // stored application with no bean is ignored.
        var fails = creationResults.entrySet().stream()
                .filter(r -> !r.getValue())
                .filter(r -> hasEmbeddedApplication(r.getKey()))
                .map(Map.Entry::getKey)
                .collect(Collectors.joining(" "));
        // The failing URIs are joined with single spaces into the message.
        if (!fails.isEmpty()) {
            throw new IllegalStateException(IMessageList.Messages.embeddedNotRun(fails));
        }

        // onStarted is called only when no counted failure occurred.
        embeddedApplications.stream()
                .filter(EmbeddedApplication::isEnabled)
                .forEach(a -> {
                    if (a.getLifecycleCallback() != null) {
                        a.getLifecycleCallback().onStarted();
                    }
                });
    }

    @Deactivate
    @LifecycleGroup("EmbeddedApplications-Serve")
    void stopEmbeddedApplications(ShutdownRequest request) {
        // All stored embedded settings are passed, whether or not a bean still exists for them.
        List<StatefulApplicationSettings> allEmbeddedApplications = applicationService.listEmbeddedSettings();
        embeddedRunner.shutdown(request, allEmbeddedApplications);
    }

    private boolean isEmbeddedRunnable(
            Map<String, EmbeddedApplication> embeddedApplicationsIndexedByUri, StatefulApplicationSettings a
    ) {
        return embeddedApplicationsIndexedByUri.get(a.getSettings().publicationUri()) != null
                && embeddedApplicationsIndexedByUri.get(a.getSettings().publicationUri()).isEnabled();
    }

    @Nonnull
    private void printPublicationUrl(EmbeddedApplication embeddedApplication) {
        // In quiet mode nothing is printed; otherwise the link is the server base URL, a slash and
        // the publication URI.
        if (!instanceProperties.isQuiet()) {
            String link = httpServerInfo.getBaseUrl() + "/" + embeddedApplication.getPublicationUri();
            System.out.println(embeddedApplication.getName() + " -> " + link);
        }
    }

    private Operation<ApplicationInfo> createApplicationOperation(
            EmbeddedApplication embeddedApplication,
            G5ApplicationId generatedId
    ) {
        if (embeddedApplication.getDatabaseType() != DatabaseType.FILE
                && embeddedApplication.getDatabaseType() != DatabaseType.SQLITE
        ) {
            throw new AssertionError("Database type is not supported");
        }
        return applicationOperations.createApplication(new ApplicationCreateRequest.ApplicationCreateRequestBuilder()
                .name(embeddedApplication.getName())
                .publicationUri(embeddedApplication.getPublicationUri())
                .project(embeddedApplication.getProject())
                .projectVersion(embeddedApplication.getProjectVersion())
                .databaseType(embeddedApplication.getDatabaseType())
                .applicationId(generatedId)
                .build());
    }

    private List<EmbeddedApplication> filterNewApplications(List<String> existingPublicationUris) {
        return embeddedApplications.stream().filter(EmbeddedApplication::isEnabled)
                .filter(ea -> existingPublicationUris.stream()
                        .noneMatch(uri -> ea.getPublicationUri().equals(uri)))
                .collect(Collectors.toList());
    }

    /**
     * Waits for each creation in turn on the calling thread; the map is keyed by publication URI.
     */
    private Map<String, Boolean> awaitCreations(
            Map<EmbeddedApplication, Operation<ApplicationInfo>> creations
    ) {
        return creations.entrySet().stream()
                .collect(Collectors.toMap(
                        e -> e.getKey().getPublicationUri(),
                        r -> awaitCreation(r.getKey(), r.getValue())
                ));
    }

    /**
     * A failed creation counts as success unless the bean is marked required, and no URL is
     * printed for it.
     */
    private boolean awaitCreation(
            EmbeddedApplication embeddedApplication, Operation<ApplicationInfo> operation
    ) {
        try {
            operation.getResult().block();
            printPublicationUrl(embeddedApplication);
            return true;
        } catch (Exception e) {
            return !embeddedApplication.isRequired();
        }
    }

    private Map<String, Boolean> awaitRuns(
        Map<String, Operation<StatefulApplicationSettings>> stopOperations
    ) {
        return stopOperations.entrySet().stream()
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        r -> awaitRun(r.getKey(), r.getValue())
                ));
    }

    /**
     * A null operation counts as a failure. A bean is matched when the key contains its URI as a
     * substring, so a key such as apps/demo matches a bean with URI demo.
     */
    private boolean awaitRun(
        String publicationUri, Operation<StatefulApplicationSettings> stopOperation
    ) {
        try {
            if (stopOperation == null) {
                return false;
            }
            stopOperation.getResult().block();
            embeddedApplications.stream()
                    .filter(ae -> publicationUri.contains(ae.getPublicationUri()))
                    .findAny().ifPresent(this::printPublicationUrl);
            return true;
        } catch (Exception e) {
            var embeddedApplication = embeddedApplications.stream()
                    .filter(ae -> publicationUri.contains(ae.getPublicationUri()))
                    .findAny();
            if (embeddedApplication.isPresent()) {
                return !embeddedApplication.get().isRequired();
            }
            // A failure with no matching bean is treated as success.
            return true;
        }
    }

    /**
     * Uses exact equality, unlike the substring match in awaitRun, and only enabled beans are
     * considered.
     */
    private boolean hasEmbeddedApplication(String publicationUri) {
        return embeddedApplications.stream().filter(EmbeddedApplication::isEnabled)
            .anyMatch(ea -> ea.getPublicationUri().equals(publicationUri));
    }
}
