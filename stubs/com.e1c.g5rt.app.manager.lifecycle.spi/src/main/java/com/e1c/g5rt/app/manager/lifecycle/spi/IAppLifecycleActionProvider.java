package com.e1c.g5rt.app.manager.lifecycle.spi;

/**
 * A service's actions for each lifecycle phase. The defaults are fresh do-nothing actions; stop and stopFast default
 * to the {@link NopActions} markers.
 */
public interface IAppLifecycleActionProvider {

    /** @return the action of the initialization phase */
    default IInitializationAction initialize() {
        return new IInitializationAction() { };
    }

    /** @return the action of the start phase */
    default IStartAction start() {
        return new IStartAction() { };
    }

    /** @return the action of the stop phase */
    default IStopAction stop() {
        return new NopActions.NopStopAction();
    }

    /** @return the action of the fast stop phase */
    default IStopFastAction stopFast() {
        return new NopActions.NopStopFastAction();
    }

    /** @return the action of the update phase */
    default IUpdateAction update() {
        return new IUpdateAction() { };
    }

    /** @return the action of the dynamic update phase */
    default IDynamicUpdateAction dynamicUpdate() {
        return new IDynamicUpdateAction() { };
    }

    /** @return the action of the delete phase */
    default IDeleteAction delete() {
        return new IDeleteAction() { };
    }

    /** @return the action of the data conversion phase */
    default IConvertAction convert() {
        return new IConvertAction() { };
    }

    /** An initialization action. */
    interface IInitializationAction extends IAppLifecycleAction {
    }

    /** A start action. */
    interface IStartAction extends IAppLifecycleAction {
    }

    /** A stop action. */
    interface IStopAction extends IAppLifecycleAction {
    }

    /** A fast stop action. */
    interface IStopFastAction extends IAppLifecycleAction {
    }

    /** An update action. */
    interface IUpdateAction extends IAppLifecycleAction {
    }

    /** A dynamic update action. */
    interface IDynamicUpdateAction extends IAppLifecycleAction {
    }

    /** A delete action. */
    interface IDeleteAction extends IAppLifecycleAction {
    }

    /** A data conversion action. */
    interface IConvertAction extends IAppLifecycleAction {
    }
}
