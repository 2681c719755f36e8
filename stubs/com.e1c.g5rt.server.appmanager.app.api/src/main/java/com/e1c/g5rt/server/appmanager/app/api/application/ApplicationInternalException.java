package com.e1c.g5rt.server.appmanager.app.api.application;

import com.e1c.g5.i18n.ILocalizedStringSupplier;
import com.e1c.g5rt.server.appmanager.app.api.ApplicationBaseException;

import java.util.Collection;
import java.util.stream.Collectors;

/**
 * An application operation failed inside the application manager. Built from a list of failures,
 * it carries them as suppressed exceptions in their order, and its message joins theirs.
 */
public class ApplicationInternalException extends ApplicationBaseException {
    public ApplicationInternalException(ILocalizedStringSupplier message) {
        super(message);
    }

    public ApplicationInternalException(ILocalizedStringSupplier message, Throwable cause) {
        super(message, cause);
    }

    public ApplicationInternalException(Collection<? extends Throwable> failures) {
        super(joinedMessages(failures));
        failures.forEach(this::addSuppressed);
    }

    private static ILocalizedStringSupplier joinedMessages(Collection<? extends Throwable> failures) {
        return () -> failures.stream().map(Throwable::getLocalizedMessage).collect(Collectors.joining("; "));
    }
}
