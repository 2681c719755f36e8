package com.e1c.g5rt.app.manager.domain.application;

import static com.e1c.g5rt.app.manager.domain.application.ApplicationStateType.CONVERSION_ERROR;
import static com.e1c.g5rt.app.manager.domain.application.ApplicationStateType.INITIALIZATION_ERROR;
import static com.e1c.g5rt.app.manager.domain.application.ApplicationStateType.REGISTERED;
import static com.e1c.g5rt.app.manager.domain.application.ApplicationStateType.STOPPED;
import static com.e1c.g5rt.app.manager.domain.application.ApplicationStateType.UPDATE_ERROR;

import java.util.EnumSet;
import java.util.Set;
import java.util.function.Supplier;

/**
 * Operations on applications bundled with the server that are allowed only in some states.
 */
public enum EmbeddedApplicationOperation {
    CONVERT_AND_UPDATE_SILENT("convert and update", STOPPED, UPDATE_ERROR, CONVERSION_ERROR),
    RESTORE_FROM_SAFEPOINT("restore from the safepoint", STOPPED, UPDATE_ERROR, CONVERSION_ERROR, REGISTERED,
            INITIALIZATION_ERROR);

    private final String actionName;
    private final Set<ApplicationStateType> allowedStates;

    EmbeddedApplicationOperation(String actionName, ApplicationStateType first, ApplicationStateType... rest) {
        this.actionName = actionName;
        this.allowedStates = EnumSet.of(first, rest);
    }

    public boolean canDoOperation(ApplicationStateType state) {
        return state != null && allowedStates.contains(state);
    }

    public Supplier<String> getLocalizedActionName() {
        return () -> actionName;
    }
}
