package com.e1c.g5rt.server.appmanager.repo.external.api;

import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;

import java.util.function.Supplier;

/** Runs writes to one application's shared record atomically. */
public interface IApplicationExternalRepositoryTransactionManager {

    /**
     * @param action the writes
     * @param applicationId the application they concern
     * @return the action's result
     */
    <T> T inTransaction(Supplier<T> action, G5ApplicationId applicationId);
}
