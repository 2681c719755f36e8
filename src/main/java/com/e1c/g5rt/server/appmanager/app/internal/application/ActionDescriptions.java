package com.e1c.g5rt.server.appmanager.app.internal.application;

import com.e1c.g5rt.app.manager.lifecycle.spi.IAppLifecycleAction;
import com.e1c.g5rt.app.manager.lifecycle.spi.LifecycleComponent;

/**
 * Names lifecycle actions for the dependency graph of {@link LifecycleActionOrdering}.
 */
final class ActionDescriptions {

    private ActionDescriptions() {
    }

    /**
     * The action's key: the name of the component it declares, which its dependents look up, or
     * else its class name, so that actions without a component never share a name.
     */
    static String nameOf(IAppLifecycleAction action) {
        LifecycleComponent component = action.getComponent();
        return component != null ? component.getComponentName() : action.getClass().getName();
    }
}
