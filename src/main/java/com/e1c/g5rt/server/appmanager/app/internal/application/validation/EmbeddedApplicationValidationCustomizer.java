/*
 * Registers the checks for ApplicationCreateRequest in the embedded setup. It uses the same
 * pattern as the main customizer: stateless checks are created with new, and the repository-backed
 * uniqueness checks are created as beans through createBean. Each uniqueness check gets a typed
 * lambda that reads the URI or the application ID from the request.
 */
package com.e1c.g5rt.server.appmanager.app.internal.application.validation;

import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationCreateRequest;
import com.e1c.g5rt.server.appmanager.app.api.application.BaseApplicationRequest;
import com.e1c.g5rt.server.validation.config.ValidationConfig;
import com.e1c.g5rt.server.validation.config.ValidationCustomizer;
import com.e1c.g5rt.server.validation.spi.StandardChecks;

import java.util.function.Function;

import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component("AppManager.EmbeddedApplicationValidationCustomizer")
final class EmbeddedApplicationValidationCustomizer implements ValidationCustomizer {

    @Override
    public void customize(
            final ApplicationContext context,
            final ValidationConfig validationConfig
    ) {
        // A plain create needs a publication name and a publication URI, requires the URI to be
        // well formed, and requires both the URI and the application ID to be unused. The format
        // and uniqueness checks skip an empty URI, leaving that case to the required check.
        validationConfig.forType(ApplicationCreateRequest.class).forOperation("create")
                .add(StandardChecks.required(
                        BaseApplicationRequest::getPublicationName,
                        IMessageList.Messages::publicationNameIsNotSet
                ))
                .add(StandardChecks.required(
                        BaseApplicationRequest::getPublicationUri,
                        IMessageList.Messages::publicationUriIsNotSet
                ))
                .add(new PublicationUriFormatCheck<>(
                        (ApplicationCreateRequest v) -> v.getPublicationUri()
                ))
                .add(createBean(context, PublicationUriUniqueCheck.class,
                        (Function<ApplicationCreateRequest, String>) (ApplicationCreateRequest v) -> v.getPublicationUri()
                ))
                .add(createBean(context, ApplicationIdUniqueCheck.class,
                        (Function<ApplicationCreateRequest, G5ApplicationId>) (ApplicationCreateRequest v) -> v.getApplicationId()
                ));

        // Unlike create, this operation neither requires a publication name nor checks the URI
        // format. It keeps the required URI check and both uniqueness checks.
        validationConfig.forType(ApplicationCreateRequest.class).forOperation("createApplicationWithExistingDB")
                .add(StandardChecks.required(
                        BaseApplicationRequest::getPublicationUri,
                        IMessageList.Messages::publicationUriIsNotSet
                ))
                .add(createBean(context, PublicationUriUniqueCheck.class,
                        (Function<ApplicationCreateRequest, String>) (ApplicationCreateRequest v) -> v.getPublicationUri()
                ))
                .add(createBean(context, ApplicationIdUniqueCheck.class,
                        (Function<ApplicationCreateRequest, G5ApplicationId>) (ApplicationCreateRequest v) -> v.getApplicationId()
                ));
    }
}
