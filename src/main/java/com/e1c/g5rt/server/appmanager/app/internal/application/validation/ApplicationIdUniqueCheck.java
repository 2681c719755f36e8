/*
 * Rejects a value when its extracted application ID already has stored settings. A function passed
 * in from outside pulls the G5ApplicationId from the validated object, so one class serves
 * requests, settings objects and bare IDs. The check is a prototype-scoped Spring bean, so each
 * lookup creates a new instance and the container injects its repository.
 */
package com.e1c.g5rt.server.appmanager.app.internal.application.validation;

import com.e1c.annotations.Nonnull;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.server.appmanager.app.api.ApplicationSettingsProvider;
import com.e1c.g5rt.server.validation.api.ValidationError;
import com.e1c.g5rt.server.validation.api.ValidationTarget;
import com.e1c.g5rt.server.validation.spi.AbstractValidationCheck;
import com.google.common.annotations.VisibleForTesting;

import java.util.Optional;
import java.util.function.Function;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("AppManager.ApplicationIdUniqueCheck")
@Scope("prototype")
class ApplicationIdUniqueCheck<T> extends AbstractValidationCheck<T> {

    /**
     * Set once in the constructor; it decides which part of T counts as the ID and may return
     * null.
     */
    private final Function<T, G5ApplicationId> applicationIdSupplier;

    /**
     * Filled by Spring field injection, so an instance made with plain new has no repository until
     * setApplicationRepository is called.
     */
    @Autowired
    private ApplicationSettingsProvider applicationRepository;

    ApplicationIdUniqueCheck(final Function<T, G5ApplicationId> applicationIdSupplier) {
        this.applicationIdSupplier = applicationIdSupplier;
    }

    @Override
    public boolean isApplicable(final ValidationTarget<T> target) {
        // A null ID marks the check as not applicable, so such targets are never compared with
        // stored settings.
        return applicationIdSupplier.apply(target.getValue()) != null;
    }

    @Override
    @com.e1c.annotations.Nonnull
    public Optional<ValidationError> validate(final ValidationTarget<T> target) {
        final G5ApplicationId id = applicationIdSupplier.apply(target.getValue());
        // Any settings found for the ID count as a clash, and the message embeds the ID's
        // serialized string.
        if (applicationRepository.findSettings(id).isPresent()) {
            return invalid(() -> IMessageList.Messages.applicationAlreadyExist(id.serializeToString()));
        } else {
            return valid();
        }
    }

    /**
     * Lets tests supply a repository without a Spring context.
     */
    @VisibleForTesting
    void setApplicationRepository(final ApplicationSettingsProvider applicationRepository) {
        this.applicationRepository = applicationRepository;
    }
}
