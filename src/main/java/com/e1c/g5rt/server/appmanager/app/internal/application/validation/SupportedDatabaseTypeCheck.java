/*
 * Accepts a target only when the database type in its extracted settings is in a given set. The
 * customizer passes every DatabaseType except FILE and SQLITE for the "register" operation on
 * ApplicationDatabaseRequest.
 */
package com.e1c.g5rt.server.appmanager.app.internal.application.validation;

import com.e1c.annotations.Nonnull;
import com.e1c.g5rt.app.manager.domain.application.ApplicationDatabaseSettings;
import com.e1c.g5rt.app.manager.domain.database.DatabaseType;
import com.e1c.g5rt.server.validation.api.ValidationError;
import com.e1c.g5rt.server.validation.api.ValidationTarget;
import com.e1c.g5rt.server.validation.spi.AbstractValidationCheck;
import com.google.common.base.Preconditions;

import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

public class SupportedDatabaseTypeCheck<T> extends AbstractValidationCheck<T> {

    private final Function<T, ApplicationDatabaseSettings> settingsSupplier;
    private final Set<DatabaseType> supportedTypes;

    public SupportedDatabaseTypeCheck(
            final Function<T, ApplicationDatabaseSettings> settingsSupplier,
            final Set<DatabaseType> supportedTypes
    ) {
        // Guava's checkArgument throws IllegalArgumentException, so a misconfigured check fails at
        // construction and not during validation.
        Preconditions.checkArgument(settingsSupplier != null, "propertySupplier must not be null");
        Preconditions.checkArgument(supportedTypes != null, "supportedTypes must not be null");

        this.settingsSupplier = settingsSupplier;
        // The set is held by reference, not copied.
        this.supportedTypes = supportedTypes;
    }

    @Nonnull
    @Override
    public Optional<ValidationError> validate(final ValidationTarget<T> target) {
        final ApplicationDatabaseSettings settings = settingsSupplier.apply(target.getValue());
        // Membership decides the result. For example, a settings type of SQLITE is outside the
        // customizer's set, so the error shows that type's display name.
        if (!(supportedTypes == null || supportedTypes.contains(settings.databaseType()))) {
            return invalid(
                    () -> IMessageList.Messages.unsupportedDbType(settings.databaseType().getDisplayName())
            );
        }

        return valid();
    }
}
