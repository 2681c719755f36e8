/*
 * Filters access to the shared long-operation manager so callers see only operations of the
 * "applications" or "project-info" type. Each lookup checks the requested type first, and a null
 * or unsupported type returns an empty result without asking the manager. A supported type is
 * passed with the id to the manager, which does the matching. The batch lookup returns a map with
 * a key for every requested id and null for each miss. The full listing applies the same type
 * check to each operation's group.
 */
package com.e1c.g5rt.server.appmanager.app.internal.operations;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.g5rt.server.appmanager.app.api.operations.ILongOperationsService;
import com.e1c.g5rt.server.operations.LongOperation;
import com.e1c.g5rt.server.operations.LongOperationManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Exposes long operations from the shared manager, but only for the operation types that
 * normalizeOperationType accepts.
 */
@Service("AppManager.LongOperationsService")
public class LongOperationsService implements ILongOperationsService {

    /**
     * The only state; every lookup and the full listing go through this manager.
     */
    private final LongOperationManager operationManager;

    @Autowired
    public LongOperationsService(LongOperationManager operationManager) {

        this.operationManager = operationManager;
    }

    @Nonnull
    @Override
    public Optional<Boolean> isOperationCompleted(String operationId, @Nullable String operationType) {

        // A null or unsupported type ends here with an empty Optional, the same result as an
        // unknown id, so callers cannot tell the two apart.
        String requiredOperationType = normalizeOperationType(operationType);
        if (requiredOperationType == null)
            return Optional.empty();

        Optional<LongOperation<?>> operation = operationManager.findOperation(operationId, requiredOperationType);
        // Empty means no operation with this id and type; otherwise the flag is wrapped, e.g.
        // Optional.of(false) for an operation not yet completed.
        if (operation.isEmpty())
            return Optional.empty();
        else
            return Optional.of(operation.get().isCompleted());
    }

    @Nonnull
    @Override
    public Optional<LongOperation<?>> findOperation(String operationId, @Nullable String operationType) {

        String requiredOperationType = normalizeOperationType(operationType);
        if (requiredOperationType == null)
            return Optional.empty();

        // Only the type is guarded here; matching the id against that type is left to the manager.
        return operationManager.findOperation(operationId, requiredOperationType);
    }

    @Nonnull
    @Override
    public Map<String, LongOperation<?>> findOperations(List<String> operationIds, @Nullable String operationType) {

        // A null id list is rejected outright, whereas a null type only yields null values.
        if (operationIds == null)
            throw new IllegalArgumentException("ids must not be null");

        // HashMap accepts null values, which record misses; duplicate ids collapse into one key.
        final Map<String, LongOperation<?>> map = new HashMap<>();
        final String requiredOperationType = normalizeOperationType(operationType);

        if (requiredOperationType == null) {
            // For an unsupported type, ids [a, b] give {a=null, b=null} without any manager call.
            operationIds.forEach(id -> map.put(id, null));
        } else {
            operationIds.forEach(id -> {
                // Makes one manager lookup per id; orElse(null) keeps the key present even when
                // nothing is found.
                LongOperation<?> operation = operationManager.findOperation(id, requiredOperationType).orElse(null);
                map.put(id, operation);
            });
        }

        return map;
    }

    @Nonnull
    @Override
    public List<LongOperation<?>> getAllOperations() {

        // The operation's group is its type.
        return operationManager.getOperations().stream()
                .filter(operation -> normalizeOperationType(operation.getOperationOptions().getGroup()) != null)
                .collect(Collectors.toList());
    }

    /**
     * Returns the operation type if it is a supported one, otherwise {@code null}.
     */
    @Nullable
    private static String normalizeOperationType(String operationType) {

        // Returning the literal rather than the argument limits the result to these constants;
        // calling equals on the literal lets a null argument fall through to null.
        if ("applications".equals(operationType))
            return "applications";
        if ("project-info".equals(operationType))
            return "project-info";

        return null;
    }
}
