/*
 * Turns an incoming settings request into ApplicationSettings by dispatching to the injected
 * resolver whose generic request type fits the request's runtime class. withDatabaseAndVersion
 * rebuilds settings of the same concrete type with database settings derived through
 * DatabaseManager and a fresh instance version. createDatabaseSettings is that database step, and
 * it turns database-manager failures into ApplicationDataAccessException.
 */
package com.e1c.g5rt.server.appmanager.app.internal.application;

import com.e1c.annotations.Nonnull;
import com.e1c.g5rt.app.manager.domain.application.AnsApplicationSettings;
import com.e1c.g5rt.app.manager.domain.application.ApplicationDatabaseSettings;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSettings;
import com.e1c.g5rt.app.manager.domain.application.DefaultApplicationSettings;
import com.e1c.g5rt.app.manager.domain.application.EmbeddedApplicationSettings;
import com.e1c.g5rt.app.manager.domain.application.Version;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationDataAccessException;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationSettingsRequest;
import com.e1c.g5rt.server.appmanager.app.internal.database.dbmanager.DatabaseManager;
import com.e1c.g5rt.server.appmanager.app.internal.database.dbmanager.DatabaseManagerException;
import com.e1c.g5rt.server.authmanager.system.AuthSettingsSource;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.ResolvableType;
import org.springframework.stereotype.Component;

@Component("AppManager.ApplicationSettingsBuilderBeanDiscoverer")
class ApplicationSettingsBuilderDiscoverer {
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Every ApplicationSettingsResolver bean Spring injects; resolveSettings chooses among them by
     * resolved generic type, not by bean name.
     */
    private final List<ApplicationSettingsResolver<? extends ApplicationSettingsRequest>> resolvers;

    private final DatabaseManager databaseManager;

    @Autowired
    ApplicationSettingsBuilderDiscoverer(
        List<ApplicationSettingsResolver<? extends ApplicationSettingsRequest>> resolvers,
        DatabaseManager databaseManager) {
        this.resolvers = resolvers;
        this.databaseManager = databaseManager;
    }

    <T extends ApplicationSettingsRequest> ApplicationSettings resolveSettings(
        T request,
        G5ApplicationId applicationId,
        AuthSettingsSource authSettings) {
        final var requestType = request.getClass();
        // Describes ApplicationSettingsResolver parameterized with the request's runtime class;
        // isInstance then tests each resolver against that parameterized type.
        final var requiredResolverType = ResolvableType.forClassWithGenerics(ApplicationSettingsResolver.class,
            new Class[] { requestType });
        logger.debug("class {} {}", request.getClass(), requiredResolverType);
        // With no match, orElseThrow throws NoSuchElementException; if several match, findAny
        // returns any one of them. The raw cast lets the request be passed without a type capture.
        return ((ApplicationSettingsResolver) resolvers.stream().filter(requiredResolverType::isInstance).findAny().orElseThrow())
            .resolveSettings(request, applicationId, authSettings);

    }

    /**
     * The branch follows the runtime type so the copy keeps its concrete class. Each copy gets the
     * derived database settings and a new Version keyed by "ApplicationSettings" and the
     * application id; any other subtype is cast to DefaultApplicationSettings.
     */
    ApplicationSettings withDatabaseAndVersion(final ApplicationSettings settings) {
        final var database = createDatabaseSettings(settings.database(),
            settings.publicationUri());
        final ApplicationSettings newSettings;
        if (settings instanceof AnsApplicationSettings) {
            final var ansSettings = (AnsApplicationSettings) settings;
            newSettings = AnsApplicationSettings
                .builder(ansSettings)
                .setDatabase(database)
                .setInstanceVersion(new Version("ApplicationSettings", ansSettings.applicationId()))
                .build();
        } else if (settings instanceof EmbeddedApplicationSettings) {
            final var embeddedSettings = (EmbeddedApplicationSettings) settings;
            newSettings = EmbeddedApplicationSettings
                .builder(embeddedSettings)
                .setDatabase(database)
                .setInstanceVersion(new Version("ApplicationSettings", embeddedSettings.applicationId()))
                .build();
        } else {
            final var defaultSettings = (DefaultApplicationSettings) settings;
            newSettings = DefaultApplicationSettings
                .builder(defaultSettings)
                .setDatabase(database)
                .setInstanceVersion(new Version("ApplicationSettings", defaultSettings.applicationId()))
                .build();
        }

        return newSettings;
    }

    public ApplicationDatabaseSettings createDatabaseSettings(@Nonnull ApplicationDatabaseSettings settings,
        String publicationUrl) {
        try {
            // The database type comes from the incoming settings. The checked
            // DatabaseManagerException becomes an ApplicationDataAccessException whose message
            // supplier defers to the cause's localized message.
            return databaseManager.createSettings(settings.databaseType(), settings, publicationUrl);
        } catch (DatabaseManagerException e) {
            throw new ApplicationDataAccessException(e::getLocalizedMessage, e);
        }
    }

}
