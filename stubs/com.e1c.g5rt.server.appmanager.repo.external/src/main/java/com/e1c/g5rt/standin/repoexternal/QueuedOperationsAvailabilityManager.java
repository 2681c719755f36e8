package com.e1c.g5rt.standin.repoexternal;

import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.server.appmanager.repo.external.api.IApplicationExternalRepositoryAvailabilityManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Stand-in: the shared repository's availability manager. The file repository is always reachable, so queued work
 * runs whenever it is asked to; work that returns false or fails stays queued. A call made while the application's
 * work runs (on the same or another thread) skips the work already running.
 */
@Component("StandIn.QueuedOperationsAvailabilityManager")
public class QueuedOperationsAvailabilityManager implements IApplicationExternalRepositoryAvailabilityManager {

    private static final Logger LOG = LoggerFactory.getLogger(QueuedOperationsAvailabilityManager.class);

    /** Queued work per application; guarded by this. */
    private final Map<G5ApplicationId, List<Predicate<G5ApplicationId>>> queued = new HashMap<>();
    /** Work being run; guarded by this. */
    private final Set<Predicate<G5ApplicationId>> running = new HashSet<>();

    @Override
    public synchronized void registerOperation(G5ApplicationId applicationId, Predicate<G5ApplicationId> operation) {
        queued.computeIfAbsent(applicationId, id -> new ArrayList<>()).add(operation);
    }

    @Override
    public void tryToExecuteOperations(G5ApplicationId applicationId, boolean rethrow) {
        Set<Predicate<G5ApplicationId>> tried = new HashSet<>();
        for (var operation = next(applicationId, tried); operation != null; operation = next(applicationId, tried)) {
            run(applicationId, operation, rethrow);
        }
    }

    /** Marks as running and returns queued work that is not running and was not tried in this call yet. */
    private synchronized Predicate<G5ApplicationId> next(G5ApplicationId applicationId,
            Set<Predicate<G5ApplicationId>> tried) {
        for (Predicate<G5ApplicationId> operation : queued.getOrDefault(applicationId, List.of())) {
            if (!running.contains(operation) && tried.add(operation)) {
                running.add(operation);
                return operation;
            }
        }
        return null;
    }

    private void run(G5ApplicationId applicationId, Predicate<G5ApplicationId> operation, boolean rethrow) {
        boolean done = false;
        try {
            done = operation.test(applicationId);
        } catch (RuntimeException e) {
            if (rethrow) {
                throw e;
            }
            LOG.warn("Queued work of application {} failed and stays queued", applicationId, e);
        } finally {
            synchronized (this) {
                running.remove(operation);
                if (done) {
                    queued.get(applicationId).remove(operation);
                }
            }
        }
    }
}
