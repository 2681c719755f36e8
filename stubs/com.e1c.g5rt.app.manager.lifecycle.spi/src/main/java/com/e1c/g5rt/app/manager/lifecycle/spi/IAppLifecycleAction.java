package com.e1c.g5rt.app.manager.lifecycle.spi;

import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;

import java.util.Collection;
import java.util.List;

/** One service's step in an application lifecycle phase. Every method reports through its observer exactly once. */
public interface IAppLifecycleAction {

    /**
     * @param applicationId the application
     * @param observer receives the outcome; by default no action is necessary
     */
    default void checkPreconditions(G5ApplicationId applicationId, IAppLifecycleActionPreconditionsObserver observer) {
        observer.noActionNecessary();
    }

    /**
     * @param applicationId the application
     * @param observer receives the outcome; by default no action is necessary
     */
    default void perform(G5ApplicationId applicationId, IAppLifecycleActionObserver observer) {
        observer.noActionNecessary();
    }

    /**
     * @param applicationId the application
     * @param observer receives the outcome; by default no action is necessary
     */
    default void rollback(G5ApplicationId applicationId, IAppLifecycleActionObserver observer) {
        observer.noActionNecessary();
    }

    /** @return the components whose actions must run before this one; none by default */
    default Collection<LifecycleComponent> getDependencies() {
        return List.of();
    }

    /** @return the component this action stands for, or {@code null} (the default) */
    default LifecycleComponent getComponent() {
        return null;
    }
}
