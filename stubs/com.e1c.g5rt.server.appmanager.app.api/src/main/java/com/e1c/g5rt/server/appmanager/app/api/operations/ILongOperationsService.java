package com.e1c.g5rt.server.appmanager.app.api.operations;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.g5rt.server.operations.LongOperation;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/** Looks up the long operations of the application manager by id and type. */
public interface ILongOperationsService {
    @Nonnull
    Optional<Boolean> isOperationCompleted(String operationId, @Nullable String operationType);

    @Nonnull
    Optional<LongOperation<?>> findOperation(String operationId, @Nullable String operationType);

    @Nonnull
    Map<String, LongOperation<?>> findOperations(List<String> operationIds, @Nullable String operationType);

    @Nonnull
    List<LongOperation<?>> getAllOperations();
}
