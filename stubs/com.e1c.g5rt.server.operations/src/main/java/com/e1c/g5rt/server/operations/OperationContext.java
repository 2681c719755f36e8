package com.e1c.g5rt.server.operations;

import com.e1c.g5.i18n.ILocalizedStringSupplier;

/** What a running operation's action reports: progress, status and messages. Thread-safe. */
public interface OperationContext {

    /** @return the id of the running operation */
    String getOperationId();

    /** @param count items processed since the last report */
    void advanceProgress(int count);

    /** @param message the current status */
    void reportStatus(ILocalizedStringSupplier message);

    /** @param message the detail of the current status */
    void reportDetail(ILocalizedStringSupplier message);

    /** @param message a warning to keep with the operation */
    void addWarning(ILocalizedStringSupplier message);

    /** @param message a message to keep with the operation */
    void addMessage(ILocalizedStringSupplier message);
}
