/*
 * Accepts a time-zone string only when the ThreeTen backport's ZoneId.of can parse it. The check
 * runs only when the extracted string is non-empty.
 */
package com.e1c.g5rt.server.appmanager.app.internal.application.validation;

import com.e1c.annotations.Nonnull;
import com.e1c.g5rt.server.validation.api.ValidationError;
import com.e1c.g5rt.server.validation.api.ValidationTarget;
import com.e1c.g5rt.server.validation.spi.AbstractValidationCheck;
import com.google.common.base.Strings;

import java.util.Optional;
import java.util.function.Function;

import org.threeten.bp.ZoneId;

final class TimeZoneCheck<T> extends AbstractValidationCheck<T> {

    private final Function<T, String> zoneIdSupplier;

    TimeZoneCheck(final Function<T, String> zoneIdSupplier) {
        this.zoneIdSupplier = zoneIdSupplier;
    }

    @Override
    public boolean isApplicable(final ValidationTarget<T> target) {
        // A null or empty zone means the field was left out, so nothing is checked.
        final String zoneId = zoneIdSupplier.apply(target.getValue());
        return !Strings.isNullOrEmpty(zoneId);
    }

    @Override
    @com.e1c.annotations.Nonnull
    public Optional<ValidationError> validate(final ValidationTarget<T> target) {
        try {
            // Region IDs such as "Europe/Paris" and offsets such as "+03:00" parse, while an
            // unknown name such as "Mars/Base" throws.
            ZoneId.of(zoneIdSupplier.apply(target.getValue()));
            return valid();
        } catch (final Exception ignored) {
        }
        // Reached only when ZoneId.of threw. Every exception type is treated as an invalid zone.
        return invalid(IMessageList.Messages::timeZoneInvalid);
    }
}
