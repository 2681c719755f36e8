/*
 * Guards application start on project state. The start action's precondition check reads the
 * project state from the shared state cache and lets start proceed only when that state is
 * COMPATIBLE. The action overrides only checkPreconditions, so its whole effect is a verdict sent
 * to the preconditions observer.
 */
package com.e1c.g5rt.server.appmanager.app.internal.application.appengine.support.lifecycle;

import com.e1c.annotations.Nonnull;
import com.e1c.g5rt.app.manager.domain.application.ApplicationProjectState;
import com.e1c.g5rt.app.manager.lifecycle.spi.IAppLifecycleActionPreconditionsObserver;
import com.e1c.g5rt.app.manager.lifecycle.spi.IAppLifecycleActionProvider;
import com.e1c.g5rt.app.manager.lifecycle.spi.LifecycleActionException;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.server.appmanager.app.internal.IMessageList;
import com.e1c.g5rt.server.appmanager.app.internal.application.appengine.support.ApplicationDataAndProjectStateCache;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("AppManager.ApplicationMdStateSyncProvider")
public class ApplicationMdStateSyncActionProvider implements IAppLifecycleActionProvider {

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
                // This is the same cache the convert action consults, so a project left in a
                // non-compatible state there also blocks start here.
                var state = applicationStateService.getProjectState(applicationId);
                // Any value other than COMPATIBLE, null included, fails the precondition. The
                // message supplier carries the application id, the expected COMPATIBLE state and
                // the actual state.
                if (state != ApplicationProjectState.COMPATIBLE) {
                    observer.preconditionsFailed(new LifecycleActionException(
                            () -> IMessageList.Messages.cannotStartIncorrectProjectState(applicationId.toString(), ApplicationProjectState.COMPATIBLE, state)
                    ));
                } else {
                    observer.preconditionsMet();
                }
            }
        };
    }
}
