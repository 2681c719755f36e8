/*
 * Checks a SQL Server database name in two steps, first its length and then its characters. A null
 * settings value passes.
 */
package com.e1c.g5rt.server.appmanager.app.internal.application.validation;

import com.e1c.annotations.Nonnull;
import com.e1c.g5rt.app.manager.domain.application.SqlServerSettings;
import com.e1c.g5rt.server.validation.api.ValidationError;
import com.e1c.g5rt.server.validation.api.ValidationTarget;
import com.e1c.g5rt.server.validation.spi.AbstractValidationCheck;

import java.util.Optional;
import java.util.regex.Pattern;

public class SqlServerDbNameCheck extends AbstractValidationCheck<SqlServerSettings> {

    // Maximum number of characters that a SQL Server database name can contain
    private static final int maxNameLength = 123;
    // Database names must not include the comma, minus, or period characters
    private static final Pattern namePattern = Pattern.compile("[a-zA-Z_]+?[a-zA-Z0-9_$]*");

    @Override
    @Nonnull
    public Optional<ValidationError> validate(final ValidationTarget<SqlServerSettings> target) {
        final SqlServerSettings settings = target.getValue();
        if (settings == null) {
            return valid();
        }

        final String databaseName = settings.getDatabaseName();
        // Because length is checked first, a 124-character name gets the length message with 124
        // and 123, even if its characters would also fail.
        if (databaseName.length() > maxNameLength) {
            return invalid(() -> IMessageList.Messages.dbNameMaxLength(databaseName, databaseName.length(), maxNameLength));
        }

        // With matches(), the pattern must cover the whole name. The reluctant +? does not change
        // which names match.
        if (!namePattern.matcher(databaseName).matches()) {
            return invalid(() -> IMessageList.Messages.invalidDbName(databaseName));
        }

        return valid();
    }
}
