package com.e1c.g5rt.server.appmanager.app.internal.application;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.g5rt.app.manager.lifecycle.spi.AppLifecycleActionsResult;

/**
 * A simple holder for the results of an application lifecycle operation.
 */
final class LifecycleActionsResults {
    /**
     * Required. The getter promises non-null, but the constructor does not check it.
     */
    private final AppLifecycleActionsResult primaryResult;
    @Nullable
    private final AppLifecycleActionsResult secondaryResult;

    /**
     * Immutable after construction. Pass null as secondaryResult when there is no second outcome.
     */
    LifecycleActionsResults(
        AppLifecycleActionsResult primaryResult,
        @Nullable AppLifecycleActionsResult secondaryResult
    ) {
        this.primaryResult = primaryResult;
        this.secondaryResult = secondaryResult;
    }

    /**
     * The primary lifecycle actions result.
     */
    @Nonnull
    public AppLifecycleActionsResult getPrimaryResult() {
        return primaryResult;
    }

    /**
     * The secondary lifecycle actions result, if any.
     */
    @Nullable
    public AppLifecycleActionsResult getSecondaryResult() {
        return secondaryResult;
    }
}
