/*
 * Supplies the lifecycle convert action, which refreshes an application's data through the
 * converter unless the cached project state is NEEDS_UPDATE. The action reads the project state
 * from the shared ApplicationDataAndProjectStateCache twice: once when checking preconditions and
 * again when performing. Because of this, a state change between the two calls is seen at perform
 * time. The action declares the analytics service as its only dependency. Converter failures are
 * not thrown; they are reported to the observer as a LifecycleActionException whose message is
 * chosen by the kind of failure.
 */
package com.e1c.g5rt.server.appmanager.app.internal.application.appengine.support.lifecycle;

import com.e1c.annotations.Nonnull;
import com.e1c.g5rt.app.manager.domain.application.ApplicationProjectState;
import com.e1c.g5rt.app.manager.lifecycle.spi.IAppLifecycleActionObserver;
import com.e1c.g5rt.app.manager.lifecycle.spi.IAppLifecycleActionPreconditionsObserver;
import com.e1c.g5rt.app.manager.lifecycle.spi.IAppLifecycleActionProvider;
import com.e1c.g5rt.app.manager.lifecycle.spi.LifecycleActionException;
import com.e1c.g5rt.app.manager.lifecycle.spi.LifecycleComponent;
import com.e1c.g5rt.appengine.core.variant.shared.application.ApplicationLoadingException;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.appengine.core.variant.shared.application.IncompatibleApplicationFormatException;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationNotFoundException;
import com.e1c.g5rt.server.appmanager.app.internal.IMessageList;
import com.e1c.g5rt.server.appmanager.app.internal.application.appengine.support.ApplicationDataAndProjectStateCache;
import com.e1c.g5rt.server.appmanager.app.internal.application.appengine.support.ApplicationDataConverter;

import java.util.Collection;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("AppManager.ApplicationDataActionProvider")
public class ApplicationDataConvertActionProvider implements IAppLifecycleActionProvider {

    @Autowired
    private ApplicationDataConverter applicationConverter;
    @Autowired
    ApplicationDataAndProjectStateCache applicationStateService;

    @Override
    @Nonnull
    public IConvertAction convert() {
        return new IConvertAction() {
            @Nonnull
            @Override
            public Collection<LifecycleComponent> getDependencies() {
                // The only component this action depends on; Set.of returns an unmodifiable set.
                return Set.of(LifecycleComponent.ANALYTICS_SERVICE);
            }

            @Override
            public void checkPreconditions(
                    G5ApplicationId applicationId,
                    IAppLifecycleActionPreconditionsObserver observer
            ) {
                var projectState = applicationStateService.getProjectState(applicationId);
                // Only NEEDS_UPDATE skips conversion as not necessary; every other state,
                // including a null from the cache, leads to preconditionsMet.
                var needsProjectUpdate = projectState == ApplicationProjectState.NEEDS_UPDATE;
                if (needsProjectUpdate) {
                    observer.noActionNecessary();
                } else {
                    observer.preconditionsMet();
                }
            }

            @Override
            public void perform(
                    G5ApplicationId applicationId,
                    IAppLifecycleActionObserver observer
            ) {
                // The state is read again rather than carried over from checkPreconditions, so
                // perform decides on the current cached value.
                var projectState = applicationStateService.getProjectState(applicationId);
                var needsProjectUpdate = projectState == ApplicationProjectState.NEEDS_UPDATE;
                if (needsProjectUpdate) {
                    observer.noActionNecessary();
                    return;
                }
                try {
                    // completed is signalled only after refreshData returns normally; an exception
                    // skips it and lands in one of the catch blocks below.
                    applicationConverter.refreshData(applicationId);
                    observer.completed();
                } catch (ApplicationNotFoundException e) {
                    // The message is passed as a supplier and built only when invoked, and the
                    // original exception is kept as the cause.
                    observer.failed(new LifecycleActionException(
                            () -> IMessageList.Messages.conversion_failed_application_not_found(applicationId.toString()), e
                    ));
                } catch (ApplicationLoadingException | IncompatibleApplicationFormatException e) {
                    // Loading and format errors share one generic conversion-failed message;
                    // runtime exceptions other than ApplicationNotFoundException are not caught
                    // here and propagate to the caller.
                    observer.failed(new LifecycleActionException(
                            () -> IMessageList.Messages.conversionFailed(applicationId.toString()), e
                    ));
                }
            }
        };
    }
}
