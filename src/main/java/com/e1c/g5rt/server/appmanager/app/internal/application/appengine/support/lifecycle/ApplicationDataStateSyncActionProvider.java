/*
 * Guards application start on data state. The start action's precondition check reads the
 * application's data state from the shared state cache and lets start proceed only when that state
 * is UP_TO_DATE. The action overrides only checkPreconditions, so its whole effect is a verdict
 * sent to the preconditions observer.
 */
package com.e1c.g5rt.server.appmanager.app.internal.application.appengine.support.lifecycle;

import com.e1c.annotations.Nonnull;
import com.e1c.g5rt.app.manager.domain.application.ApplicationDataState;
import com.e1c.g5rt.app.manager.lifecycle.spi.IAppLifecycleActionPreconditionsObserver;
import com.e1c.g5rt.app.manager.lifecycle.spi.IAppLifecycleActionProvider;
import com.e1c.g5rt.app.manager.lifecycle.spi.LifecycleActionException;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.server.appmanager.app.internal.IMessageList;
import com.e1c.g5rt.server.appmanager.app.internal.application.appengine.support.ApplicationDataAndProjectStateCache;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("AppManager.ApplicationDataStateSyncProvider")
public class ApplicationDataStateSyncActionProvider implements IAppLifecycleActionProvider {

    @Autowired
    ApplicationDataAndProjectStateCache applicationStateService;

    @Override
    @Nonnull
    public IStartAction start() {
        return new IStartAction() {
            @Override
            public void checkPreconditions(
                    G5ApplicationId applicationId,
                    IAppLifecycleActionPreconditionsObserver observer
            ) {
                // The state comes from the cache, so the check reflects whatever was last stored
                // there for this application id.
                var state = applicationStateService.getDataState(applicationId);
                // Any value other than UP_TO_DATE, null included, fails the precondition. The
                // message reports both the expected and the actual state, so the caller can see
                // which state blocked the start.
                if (state != ApplicationDataState.UP_TO_DATE) {
                    observer.preconditionsFailed(new LifecycleActionException(
                            () -> IMessageList.Messages.cannotStartIncorrectDataState(applicationId.toString(), ApplicationDataState.UP_TO_DATE, state)
                    ));
                } else {
                    observer.preconditionsMet();
                }
            }
        };
    }
}
