/*
 * Rejects a publication URI that an existing application instance already uses. A caller-supplied
 * function extracts the URI from the validated object. The repository behind the lookup is
 * injected by Spring, which is why the customizers create this prototype-scoped check through
 * createBean and not with new.
 */
package com.e1c.g5rt.server.appmanager.app.internal.application.validation;

import com.e1c.annotations.Nonnull;
import com.e1c.g5rt.server.appmanager.repo.instance.application.IApplicationInstanceSettingsRepository;
import com.e1c.g5rt.server.validation.api.ValidationError;
import com.e1c.g5rt.server.validation.api.ValidationTarget;
import com.e1c.g5rt.server.validation.spi.AbstractValidationCheck;
import com.google.common.base.Strings;

import java.util.Optional;
import java.util.function.Function;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("AppManager.PublicationUriUniqueCheck")
@Scope("prototype")
class PublicationUriUniqueCheck<T> extends AbstractValidationCheck<T> {

    /**
     * Applied to the target by both isApplicable and validate.
     */
    private final Function<T, String> uriSupplier;

    /**
     * Field injection: an instance made outside the container has no repository.
     */
    @Autowired
    private IApplicationInstanceSettingsRepository instanceSettingsRepository;

    PublicationUriUniqueCheck(final Function<T, String> uriSupplier) {
        this.uriSupplier = uriSupplier;
    }

    @Override
    public boolean isApplicable(final ValidationTarget<T> target) {
        // A null or empty URI is not applicable, so the repository is never queried for it.
        return !Strings.isNullOrEmpty(uriSupplier.apply(target.getValue()));
    }

    @Override
    @com.e1c.annotations.Nonnull
    public Optional<ValidationError> validate(final ValidationTarget<T> target) {
        final String publicationUri = uriSupplier.apply(target.getValue());
        // The match is decided entirely by existsWithPublicationUri. A clash is reported with
        // numeric code 1001, which sets it apart from the uncoded errors of the other checks, and
        // the message names the URI.
        if (instanceSettingsRepository.existsWithPublicationUri(publicationUri)) {
            return invalidWithCode(1001, () -> IMessageList.Messages.publicationUriNotUnique(publicationUri));
        }

        return valid();
    }
}
