package com.e1c.g5rt.app.manager.lifecycle.spi;

/** Markers for a provider that has no stop or fast stop action of its own. */
public final class NopActions {

    private NopActions() {
    }

    /** Marks a missing stop action. */
    public static final class NopStopAction implements IAppLifecycleActionProvider.IStopAction {
        NopStopAction() {
        }
    }

    /** Marks a missing fast stop action. */
    public static final class NopStopFastAction implements IAppLifecycleActionProvider.IStopFastAction {
        NopStopFastAction() {
        }
    }
}
