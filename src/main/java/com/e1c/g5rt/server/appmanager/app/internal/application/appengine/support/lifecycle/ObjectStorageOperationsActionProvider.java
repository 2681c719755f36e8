/*
 * Cancels an application's binary-store operations when the application stops, on both the normal
 * and the fast stop path. Both actions delegate to one helper and then report completion. The
 * helper looks operations up in the OperationManager by a key built from the serialized
 * application id and a fixed suffix, and cancels each one it finds. Neither action catches
 * exceptions from the lookup or the cancellation.
 */
package com.e1c.g5rt.server.appmanager.app.internal.application.appengine.support.lifecycle;

import com.e1c.annotations.Nonnull;
import com.e1c.g5rt.app.manager.lifecycle.spi.IAppLifecycleActionObserver;
import com.e1c.g5rt.app.manager.lifecycle.spi.IAppLifecycleActionProvider;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.server.operations.Operation;
import com.e1c.g5rt.server.operations.OperationManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("AppManager.ObjectStorageOperationsManagementActionProvider")
public class ObjectStorageOperationsActionProvider implements IAppLifecycleActionProvider {

    /**
     * Appended after a hyphen to the serialized application id to form the operations key; for
     * example, id text X gives the key X-binary-store.
     */
    public static final String BINARY_STORE_SUFFIX = "binary-store";

    @Autowired
    private OperationManager operationsStore;

    @Override
    @Nonnull
    public IStopAction stop() {
        return new IStopAction() {
            @Override
            public void perform(G5ApplicationId applicationId, IAppLifecycleActionObserver observer) {
                // Completion is reported after cancel has been called on every operation found; an
                // empty result still completes.
                cancelBinaryStoreOperations(applicationId);
                observer.completed();
            }
        };
    }

    @Override
    @Nonnull
    public IStopFastAction stopFast() {
        return new IStopFastAction() {
            @Override
            public void perform(G5ApplicationId applicationId, IAppLifecycleActionObserver observer) {
                cancelBinaryStoreOperations(applicationId);
                observer.completed();
            }
        };
    }

    // Cancels all operations registered under the application's binary store key
    private void cancelBinaryStoreOperations(G5ApplicationId applicationId) {
        // The lookup uses the exact key string, so operations registered under any other key are
        // not cancelled here.
        operationsStore
                .getOperations(applicationId.serializeToString() + "-" + BINARY_STORE_SUFFIX)
                .forEach(Operation::cancel);
    }

}
