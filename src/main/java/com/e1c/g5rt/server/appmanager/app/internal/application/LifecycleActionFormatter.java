package com.e1c.g5rt.server.appmanager.app.internal.application;

import com.e1c.g5rt.app.manager.lifecycle.spi.IAppLifecycleAction;

/**
 * Describes a lifecycle action for the messages about its failure.
 */
final class LifecycleActionFormatter {

    private LifecycleActionFormatter() {
    }

    /**
     * The action's name and class, for example {@code DATABASE_READY (com.example.DbAction)}.
     */
    static String describe(IAppLifecycleAction action) {
        String name = ActionDescriptions.nameOf(action);
        String type = action.getClass().getName();
        return name.equals(type) ? name : name + " (" + type + ")";
    }
}
