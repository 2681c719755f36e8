/*
 * Checks that a PostgreSQL database name uses only letters, digits and underscores and does not
 * start with a digit. A null settings value passes.
 */
package com.e1c.g5rt.server.appmanager.app.internal.application.validation;

import com.e1c.annotations.Nonnull;
import com.e1c.g5rt.app.manager.domain.application.PostgresSettings;
import com.e1c.g5rt.server.validation.api.ValidationError;
import com.e1c.g5rt.server.validation.api.ValidationTarget;
import com.e1c.g5rt.server.validation.spi.AbstractValidationCheck;

import java.util.Optional;
import java.util.regex.Pattern;

public class PostgresDbNameCheck extends AbstractValidationCheck<PostgresSettings> {

    // "NAMEDATALEN" - 1 ("За исключением того, что с учётом дополнительного завершающего нулевого байта,
    // длина имени не может превышать 63 байта.")
    private static final int maxNameLength = 63;

    /**
     * With matches(), the whole name must fit: one letter or underscore, then 1 to 62 of letters,
     * digits or underscores, for 2 to 63 characters in all. For example, "app_db1" passes, while
     * "1app" and "a" fail.
     */
    private static final Pattern namePattern = Pattern.compile("[a-zA-Z_][a-zA-Z_0-9]{1,62}?");

    @Override
    @Nonnull
    public Optional<ValidationError> validate(final ValidationTarget<PostgresSettings> target) {
        final PostgresSettings settings = target.getValue();
        // A target without settings has no name to check.
        if (settings == null) {
            return valid();
        }

        final String databaseName = settings.getDatabaseName();
        // A null name would throw here rather than produce an error.
        if (!namePattern.matcher(databaseName).matches()) {
            return invalid(() -> IMessageList.Messages.invalidDbName(databaseName));
        }

        return valid();
    }
}
