/*
 * Registers the application-manager checks with the validation framework, grouped by target type
 * and operation name ("create", "import", "register", "writeV8Url", "apply",
 * "changePublicationUri"). Stateless checks are created with new. The two uniqueness checks need
 * repositories, so they are built through createBean with the context, and each gets a lambda that
 * extracts the value to check. Within each chain, the URI checks are added in a fixed order:
 * presence first, then format, then uniqueness. PublicationUriFormatCheck and
 * PublicationUriUniqueCheck both skip null or empty URIs, which leaves that case to the required
 * check.
 */
package com.e1c.g5rt.server.appmanager.app.internal.application.validation;

import com.e1c.g5rt.app.manager.domain.application.AnsApplicationSettings;
import com.e1c.g5rt.app.manager.domain.application.ApplicationDatabaseSettings;
import com.e1c.g5rt.app.manager.domain.application.DefaultApplicationSettings;
import com.e1c.g5rt.app.manager.domain.database.DatabaseType;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.server.appmanager.app.api.application.AnsApplicationSettingsRequest;
import com.e1c.g5rt.server.appmanager.app.api.application.AnsImportApplicationRequest;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationDatabaseRequest;
import com.e1c.g5rt.server.appmanager.app.api.application.BaseApplicationRequest;
import com.e1c.g5rt.server.appmanager.app.api.application.DefaultApplicationRequest;
import com.e1c.g5rt.server.appmanager.app.api.application.DefaultImportApplicationRequest;
import com.e1c.g5rt.server.appmanager.app.api.application.ImportApplicationRequest;
import com.e1c.g5rt.server.validation.config.ValidationConfig;
import com.e1c.g5rt.server.validation.config.ValidationCustomizer;
import com.e1c.g5rt.server.validation.spi.StandardChecks;

import java.util.EnumSet;
import java.util.Set;
import java.util.function.Function;

import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component("AppManager.ApplicationValidationCustomizer")
final class ApplicationValidationCustomizer implements ValidationCustomizer {

    @Override
    public void customize(
            final ApplicationContext context,
            final ValidationConfig validationConfig
    ) {

        // Every DatabaseType except FILE and SQLITE. For example, a request whose settings name
        // SQLITE fails the "register" check further down, while any other type passes.
        final Set<DatabaseType> databaseTypes = EnumSet.allOf(DatabaseType.class);
        databaseTypes.remove(DatabaseType.FILE);
        databaseTypes.remove(DatabaseType.SQLITE);

        // Besides the URI checks, a new application needs a project archive token. The default
        // user list must be one of its user lists (checked only when that list set is non-empty),
        // and any time zone it gives must be a known zone ID.
        validationConfig.forType(DefaultApplicationRequest.class).forOperation("create")
                .add(StandardChecks.required(
                        BaseApplicationRequest::getPublicationUri,
                        IMessageList.Messages::publicationUriIsNotSet
                ))
                .add(new PublicationUriFormatCheck<>(BaseApplicationRequest::getPublicationUri))
                .add(new DefaultUserListCheck())
                .add(StandardChecks.required(
                        DefaultApplicationRequest::getProjectArchiveFileToken,
                        IMessageList.Messages::projectArchiveFileTokenIsNotSet
                ))
                .add(new TimeZoneCheck<>(DefaultApplicationRequest::getTimeZone));

        // This variant needs no archive token. Instead, its connection URL must pass the standard
        // URL check, whose message is reused from invalidConnectionUrl.
        validationConfig.forType(AnsApplicationSettingsRequest.class).forOperation("create")
                .add(StandardChecks.required(
                        BaseApplicationRequest::getPublicationUri,
                        IMessageList.Messages::publicationUriIsNotSet
                ))
                .add(new PublicationUriFormatCheck<>(BaseApplicationRequest::getPublicationUri))
                .add(StandardChecks.validUrl(
                        AnsApplicationSettingsRequest::getConnectionUrl,
                        IMessageList.Messages::invalidConnectionUrl
                ));

        // Both import request types get the same three checks, read through the shared
        // ImportApplicationRequest getters: publication URI present, URI in the allowed format,
        // and dump file token present.
        validationConfig.forType(DefaultImportApplicationRequest.class).forOperation("import")
                .add(StandardChecks.required(
                        ImportApplicationRequest::getPublicationUri,
                        IMessageList.Messages::publicationUriIsNotSet
                ))
                .add(new PublicationUriFormatCheck<>(ImportApplicationRequest::getPublicationUri))
                .add(StandardChecks.required(
                        ImportApplicationRequest::getDumpFileToken,
                        IMessageList.Messages::dumpFileTokenIsNotSet
                ));

        validationConfig.forType(AnsImportApplicationRequest.class).forOperation("import")
                .add(StandardChecks.required(
                        ImportApplicationRequest::getPublicationUri,
                        IMessageList.Messages::publicationUriIsNotSet
                ))
                .add(new PublicationUriFormatCheck<>(ImportApplicationRequest::getPublicationUri))
                .add(StandardChecks.required(
                        ImportApplicationRequest::getDumpFileToken,
                        IMessageList.Messages::dumpFileTokenIsNotSet
                ));

        // Registration of stored settings checks that neither the publication URI nor the
        // application ID is already in use. The casts give each lambda an explicit function type,
        // which also fixes the T of the check that is built.
        validationConfig.forType(DefaultApplicationSettings.class).forOperation("register")
                .add(createBean(context, PublicationUriUniqueCheck.class,
                        (Function<DefaultApplicationSettings, String>) v -> v.publicationUri()
                ))
                .add(createBean(context, ApplicationIdUniqueCheck.class,
                        (Function<DefaultApplicationSettings, G5ApplicationId>) v -> v.applicationId()
                ));

        validationConfig.forType(AnsApplicationSettings.class).forOperation("register")
                .add(createBean(context, PublicationUriUniqueCheck.class,
                        (Function<AnsApplicationSettings, String>) v -> v.publicationUri()
                ))
                .add(createBean(context, ApplicationIdUniqueCheck.class,
                        (Function<AnsApplicationSettings, G5ApplicationId>) v -> v.applicationId()
                ));

        // A bare ID is validated as itself, through an identity extractor.
        validationConfig.forType(G5ApplicationId.class).forOperation("register")
                .add(createBean(context, ApplicationIdUniqueCheck.class,
                        (Function<G5ApplicationId, G5ApplicationId>) applicationId -> applicationId));

        // Limits the database type to the set built at the start of this method.
        validationConfig.forType(ApplicationDatabaseRequest.class).forOperation("register")
                .add(new SupportedDatabaseTypeCheck<>(
                        ApplicationDatabaseRequest::getDatabaseSettings,
                        databaseTypes
                ));

        // Here the validated String is the URL itself, so Object::toString hands it through
        // unchanged.
        validationConfig.forType(String.class).forOperation("writeV8Url")
                .add(StandardChecks.validUrl(
                        Object::toString,
                        IMessageList.Messages::invalidConnectionUrl
                ));

        // Both name checks are added for the same operation. Each one returns valid when its
        // target value is null.
        validationConfig.forType(ApplicationDatabaseSettings.class).forOperation("apply")
                .add(new PostgresDbNameCheck())
                .add(new SqlServerDbNameCheck());

        // A bare new publication URI goes through the same required, format and uniqueness chain
        // as in creation, using identity extractors.
        validationConfig.forType(String.class).forOperation("changePublicationUri")
                .add(StandardChecks.required(
                        s -> s,
                        IMessageList.Messages::publicationUriIsNotSet
                ))
                .add(new PublicationUriFormatCheck<>(s -> s))
                .add(createBean(context, PublicationUriUniqueCheck.class, (Function<String, String>) s -> s));
    }
}
