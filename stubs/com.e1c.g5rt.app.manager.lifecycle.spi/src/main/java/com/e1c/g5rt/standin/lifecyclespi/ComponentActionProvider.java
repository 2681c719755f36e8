package com.e1c.g5rt.standin.lifecyclespi;

import com.e1c.g5rt.app.manager.lifecycle.spi.IAppLifecycleActionObserver;
import com.e1c.g5rt.app.manager.lifecycle.spi.IAppLifecycleActionPreconditionsObserver;
import com.e1c.g5rt.app.manager.lifecycle.spi.IAppLifecycleActionProvider;
import com.e1c.g5rt.app.manager.lifecycle.spi.LifecycleComponent;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;

import org.springframework.stereotype.Component;

/**
 * Stand-in: the server services that own the lifecycle components (database, event log, applied web application,
 * analytics). Each contributes delete, convert and update actions that carry its component and have nothing to do,
 * so that the actions depending on these components can be ordered and an interrupted update can be rolled back.
 */
public abstract class ComponentActionProvider implements IAppLifecycleActionProvider {

    private final LifecycleComponent component;

    ComponentActionProvider(LifecycleComponent component) {
        this.component = component;
    }

    @Override
    public IDeleteAction delete() {
        return new ComponentAction();
    }

    @Override
    public IConvertAction convert() {
        return new ComponentAction();
    }

    @Override
    public IUpdateAction update() {
        return new ComponentAction();
    }

    /** An action of the component with nothing to do. */
    private final class ComponentAction implements IDeleteAction, IConvertAction, IUpdateAction {
        @Override
        public void checkPreconditions(G5ApplicationId applicationId, IAppLifecycleActionPreconditionsObserver observer) {
            observer.noActionNecessary();
        }

        @Override
        public void perform(G5ApplicationId applicationId, IAppLifecycleActionObserver observer) {
            observer.noActionNecessary();
        }

        @Override
        public LifecycleComponent getComponent() {
            return component;
        }
    }

    /** Stand-in: the database service's actions. */
    @Component("StandIn.DatabaseReadyProvider")
    static final class DatabaseReadyProvider extends ComponentActionProvider {
        DatabaseReadyProvider() {
            super(LifecycleComponent.DATABASE_READY);
        }
    }

    /** Stand-in: the event log service's actions. */
    @Component("StandIn.EventLogServiceProvider")
    static final class EventLogServiceProvider extends ComponentActionProvider {
        EventLogServiceProvider() {
            super(LifecycleComponent.EVENT_LOG_SERVICE);
        }
    }

    /** Stand-in: the applied web application's actions. */
    @Component("StandIn.AppliedWebAppProvider")
    static final class AppliedWebAppProvider extends ComponentActionProvider {
        AppliedWebAppProvider() {
            super(LifecycleComponent.APPLIED_WEB_APP);
        }
    }

    /** Stand-in: the analytics service's actions. */
    @Component("StandIn.AnalyticsServiceProvider")
    static final class AnalyticsServiceProvider extends ComponentActionProvider {
        AnalyticsServiceProvider() {
            super(LifecycleComponent.ANALYTICS_SERVICE);
        }
    }
}
