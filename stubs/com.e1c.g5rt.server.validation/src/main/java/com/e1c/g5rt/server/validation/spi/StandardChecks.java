package com.e1c.g5rt.server.validation.spi;

import com.e1c.g5.i18n.ILocalizedStringSupplier;
import com.e1c.g5rt.server.validation.api.ValidationError;
import com.e1c.g5rt.server.validation.api.ValidationTarget;

import java.net.URI;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;

/** Common checks. */
public final class StandardChecks {

    private StandardChecks() {
    }

    /**
     * @param getter reads the checked property
     * @param message the failure's text
     * @return a check failing for a {@code null} or empty-string property
     */
    public static <T> AbstractValidationCheck<T> required(Function<T, ?> getter, ILocalizedStringSupplier message) {
        return check(getter, value -> value != null && !"".equals(value), message);
    }

    /**
     * @param getter reads the checked property
     * @param message the failure's text
     * @return a check failing unless the property is an absolute URL with a host
     */
    public static <T> AbstractValidationCheck<T> validUrl(Function<T, ?> getter, ILocalizedStringSupplier message) {
        return check(getter, StandardChecks::isUrl, message);
    }

    private static boolean isUrl(Object value) {
        try {
            URI uri = new URI(String.valueOf(value));
            return value != null && uri.getHost() != null && uri.toURL() != null;
        } catch (Exception e) {
            return false;
        }
    }

    private static <T> AbstractValidationCheck<T> check(Function<T, ?> getter, Predicate<Object> passes,
            ILocalizedStringSupplier message) {
        return new AbstractValidationCheck<>() {
            @Override
            public Optional<ValidationError> validate(ValidationTarget<T> target) {
                return passes.test(getter.apply(target.getValue())) ? valid() : invalid(message);
            }
        };
    }
}
