package com.e1c.g5rt.app.manager.lifecycle.spi;

/** Receives the outcome of an action's precondition check. */
public interface IAppLifecycleActionPreconditionsObserver {

    /** The action can run. */
    void preconditionsMet();

    /** @param failure why the action refuses to run */
    void preconditionsFailed(LifecycleActionException failure);

    /** The action has nothing to do. */
    void noActionNecessary();

    /** @param failure the unexpected error of the check */
    void failed(LifecycleActionException failure);
}
