/*
 * Converts failures from application operations into runtime exceptions that carry a database
 * error type where one can be found. callUnchecked runs a Callable and passes anything it throws
 * through toRuntimeException. callWithDbErrors builds on it and turns the database errors that
 * point at the user's database settings into ApplicationDataAccessException. toRuntimeException
 * uses findMatchingCause to walk cause chains and mapDatabaseCause to translate the data layer's
 * reason enum.
 */
package com.e1c.g5rt.server.appmanager.app.internal.application;

import com.e1c.g5rt.datalayer.database.DatabaseConnectionException;
import com.e1c.g5rt.datalayer.database.UnsupportedDatabaseException;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationDataAccessException;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationInternalException;
import com.e1c.g5rt.server.appmanager.app.api.application.DatabaseErrorException;
import com.e1c.g5rt.server.appmanager.app.api.application.DatabaseErrorException.DatabaseErrorType;
import com.e1c.g5rt.server.appmanager.repo.external.api.ApplicationExternalRepositoryUnavailableException;

import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

public final class ApplicationExceptions {

    private ApplicationExceptions() {
    }

    /**
     * Maps the data layer's reason to the DatabaseErrorType of the same name; any reason without a
     * case here, including ones added to the enum later, becomes UNKNOWN.
     */
    static DatabaseErrorType mapDatabaseCause(DatabaseConnectionException.DatabaseExceptionCause cause) {
        switch (cause) {
            case DATABASE_ALREADY_EXISTS:
                return DatabaseErrorType.DATABASE_ALREADY_EXISTS;
            case DATASOURCE_IS_CLOSED:
                return DatabaseErrorType.DATASOURCE_IS_CLOSED;
            case DATABASE_DOES_NOT_EXIST:
                return DatabaseErrorType.DATABASE_DOES_NOT_EXIST;
            case DATABASE_INVALID_PASSWORD:
                return DatabaseErrorType.DATABASE_INVALID_PASSWORD;
            case DRIVER_INITIALIZATION_PROBLEM:
                return DatabaseErrorType.DRIVER_INITIALIZATION_PROBLEM;
            case DATABASE_CONNECTION_PROBLEM:
                return DatabaseErrorType.DATABASE_CONNECTION_PROBLEM;
            default:
                return DatabaseErrorType.UNKNOWN;
        }
    }
    
    /**
     * Picks the most telling failure and turns it into a RuntimeException. For example, an
     * ApplicationInternalException whose first suppressed exception wraps a
     * DatabaseConnectionException with DATABASE_DOES_NOT_EXIST becomes a DatabaseErrorException of
     * that type, wrapping the original exception.
     */
    static RuntimeException toRuntimeException(Throwable ex) {
        Throwable failure = ex; 
        if (ex instanceof ApplicationInternalException) {
            // the first suppressed exception caused by a database problem describes the failure best
            failure = Arrays.stream(ex.getSuppressed())
                .map(e ->    findMatchingCause(e, ApplicationDataAccessException.class::isInstance)
                    .or(() -> findMatchingCause(e, DatabaseConnectionException.class::isInstance))
                    .or(() -> findMatchingCause(e, UnsupportedDatabaseException.class::isInstance))
                    .orElse(null))
                .filter(Objects::nonNull)
                .findFirst()
                .orElse(ex);
        } 
        // The DatabaseErrorException wraps the original exception ex, not the matched failure, so
        // the outer exception stays in its cause chain.
        if (failure instanceof DatabaseConnectionException) {
            return new DatabaseErrorException(
                    ex, mapDatabaseCause(((DatabaseConnectionException) failure).getReason())
            );
        }
        if (failure instanceof UnsupportedDatabaseException) {
            return new DatabaseErrorException(
                ex, DatabaseErrorType.UNSUPPORTED_DATABASE
            );
        }
        // Here the matched failure itself is wrapped, and it is reported as a connection problem.
        if (failure instanceof ApplicationExternalRepositoryUnavailableException) {
            return new DatabaseErrorException(
                failure, DatabaseErrorType.DATABASE_CONNECTION_PROBLEM
            );
        }
        // An ApplicationDataAccessException found among the suppressed exceptions is returned as
        // is, replacing the ApplicationInternalException.
        if (failure instanceof RuntimeException) {
            return (RuntimeException) failure;
        }
        // Checked exceptions and Errors end up here, wrapped with the original exception as cause.
        return new IllegalStateException("Got non RuntimeException", ex);
    }

    /**
     * Catches Throwable, so Errors are converted too, into IllegalStateException.
     */
    static <T> T callUnchecked(Callable<T> operation) {
        try {
            return operation.call();
        }
        catch (Throwable ex) {
            throw toRuntimeException(ex); 
        }
    }
        
    /**
     * Of the database errors, only invalid password, missing database and unsupported database
     * become ApplicationDataAccessException with the error type's own message; every other
     * DatabaseErrorException is rethrown unchanged.
     */
    static <T> T callWithDbErrors(Callable<T> operation) {
        try {
            return callUnchecked(operation);
        }
        catch (DatabaseErrorException ex) {
            if (ex.getErrorType() == DatabaseErrorType.DATABASE_INVALID_PASSWORD||
                ex.getErrorType() == DatabaseErrorType.DATABASE_DOES_NOT_EXIST) { 
                throw new ApplicationDataAccessException(ex.getErrorType().getMessageSupplier(), ex);
            }
            if (ex.getErrorType() == DatabaseErrorType.UNSUPPORTED_DATABASE) { 
                throw new ApplicationDataAccessException(ex.getErrorType().getMessageSupplier(), ex);
            }
            throw ex;
        }
    }

    /**
     * Checks ex itself first, then each getCause in turn, and returns the first throwable the
     * matcher accepts, or empty when the chain ends without a match.
     */
    private static Optional<Throwable> findMatchingCause(Throwable ex, Predicate<Object> matcher) {
        var result = ex;
        while (result != null) {
            if (matcher.test(result)) {
                return Optional.of(result);
            }
            result = result.getCause();
        }
        return Optional.empty();
    }
}
