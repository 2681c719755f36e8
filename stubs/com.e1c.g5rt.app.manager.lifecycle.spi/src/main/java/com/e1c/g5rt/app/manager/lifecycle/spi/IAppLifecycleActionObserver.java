package com.e1c.g5rt.app.manager.lifecycle.spi;

/** Receives the outcome of an action's perform or rollback. */
public interface IAppLifecycleActionObserver {

    /** The action did its work. */
    void completed();

    /** The action had nothing to do. */
    void noActionNecessary();

    /** @param failure why the action failed */
    void failed(LifecycleActionException failure);
}
