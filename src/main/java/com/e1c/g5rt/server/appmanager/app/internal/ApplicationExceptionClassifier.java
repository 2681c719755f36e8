/*
 * Decides whether a throwable is one of the application manager's own error types, so that callers
 * going through ExceptionClassifier can treat it as recognized. classify first removes one wrapper
 * layer, an ExecutionException or an OperationExecutionException. It then tests the class of what
 * remains against a fixed list, and subclasses of listed types also match.
 */
package com.e1c.g5rt.server.appmanager.app.internal;

import com.e1c.annotations.Nonnull;
import com.e1c.g5rt.server.appmanager.app.api.ApplicationAccessException;
import com.e1c.g5rt.server.appmanager.app.api.ApplicationConfigurationException;
import com.e1c.g5rt.server.appmanager.app.api.user.UserManagementException;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationInitializationException;
import com.e1c.g5rt.server.appmanager.app.api.application.DatabaseErrorException;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationUpdateException;
import com.e1c.g5rt.server.operations.ExceptionClassifier;
import com.e1c.g5rt.server.operations.OperationExecutionException;
import com.e1c.g5rt.server.validation.api.ValidationException;

import java.util.List;
import java.util.concurrent.ExecutionException;

import org.springframework.stereotype.Component;

@Component("AppManager.ApplicationExceptionClassifier")
/*package*/ final class ApplicationExceptionClassifier implements ExceptionClassifier {

    /**
     * Order does not matter, because classify only asks whether any entry matches. A new type must
     * be added here before it is recognized.
     */
    private static final List<Class<? extends RuntimeException>> RECOGNIZED_TYPES = List.of(
        ApplicationInitializationException.class,
        ApplicationConfigurationException.class,
        ApplicationAccessException.class,
        UserManagementException.class,
        ValidationException.class,
        ApplicationUpdateException.class,
        DatabaseErrorException.class
    );

    @Override
    public boolean classify(Throwable e) {
        Class<? extends Throwable> errorClass = unwrapCause(e).getClass();
        for (var candidate : RECOGNIZED_TYPES) {
            if (candidate.isAssignableFrom(errorClass)) {
                return true;
            }
        }
        return false;
    }

    @Nonnull
    private static Throwable unwrapCause(Throwable e) {
        // Only one level is removed. For an OperationExecutionException wrapping an
        // ExecutionException that wraps a ValidationException, the unwrapped class is
        // ExecutionException, which matches nothing, so classify returns false.
        if (e instanceof ExecutionException || e instanceof OperationExecutionException) {
            return e.getCause();
        }
        return e;
    }
}
