package com.e1c.g5rt.standin.repoexternal;

import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.server.appmanager.repo.external.api.IApplicationExternalRepositoryTransactionManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.springframework.stereotype.Component;

/**
 * Stand-in: the shared repository's transaction manager. The file records are written through at once, so a
 * transaction runs its writes under a lock per application.
 */
@Component("StandIn.LockingTransactionManager")
public class LockingTransactionManager implements IApplicationExternalRepositoryTransactionManager {

    private final Map<G5ApplicationId, Object> locks = new ConcurrentHashMap<>();

    @Override
    public <T> T inTransaction(Supplier<T> action, G5ApplicationId applicationId) {
        synchronized (locks.computeIfAbsent(applicationId, id -> new Object())) {
            return action.get();
        }
    }
}
