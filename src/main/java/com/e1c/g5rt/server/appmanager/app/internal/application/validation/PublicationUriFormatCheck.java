/*
 * Validates that a publication URI is a single relative path segment, with no slash, scheme, query
 * or fragment. The check runs only when the extracted value is non-empty. The format is judged by
 * parsing the value with java.net.URI and comparing the raw path with the input string.
 */
package com.e1c.g5rt.server.appmanager.app.internal.application.validation;

import com.e1c.annotations.Nonnull;
import com.e1c.g5rt.server.validation.api.ValidationError;
import com.e1c.g5rt.server.validation.api.ValidationTarget;
import com.e1c.g5rt.server.validation.spi.AbstractValidationCheck;
import com.google.common.base.Strings;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Optional;
import java.util.function.Function;

final class PublicationUriFormatCheck<T> extends AbstractValidationCheck<T> {

    private final Function<T, String> uriSupplier;

    PublicationUriFormatCheck(final Function<T, String> uriSupplier) {
        this.uriSupplier = uriSupplier;
    }

    @Override
    public boolean isApplicable(final ValidationTarget<T> target) {
        return !Strings.isNullOrEmpty(uriSupplier.apply(target.getValue()));
    }

    @Override
    @com.e1c.annotations.Nonnull
    public Optional<ValidationError> validate(final ValidationTarget<T> target) {
        final String publicationUri = uriSupplier.apply(target.getValue());
        // Any slash fails at once, so "a/b" and "/app" are both rejected before parsing.
        if (publicationUri.indexOf('/') != -1) {
            return invalid(IMessageList.Messages::publicationUriInvalid);
        }

        try {
            // Characters that URI does not allow, such as a space in "my app", throw
            // URISyntaxException, and this is reported as the same error.
            final URI uri = new URI(publicationUri);
            // opaque URIs (e.g. with a scheme) have no path
            if (!publicationUri.equals(uri.getRawPath())) {
                return invalid(IMessageList.Messages::publicationUriInvalid);
            }
        } catch (URISyntaxException ignored) {
            return invalid(IMessageList.Messages::publicationUriInvalid);
        }
        return valid();
    }
}
