package com.e1c.g5rt.app.manager.domain.application;

import static com.e1c.g5rt.app.manager.domain.application.ApplicationStateType.CONVERSION_ERROR;
import static com.e1c.g5rt.app.manager.domain.application.ApplicationStateType.RUNNING;
import static com.e1c.g5rt.app.manager.domain.application.ApplicationStateType.STOPPED;
import static com.e1c.g5rt.app.manager.domain.application.ApplicationStateType.UPDATE_ERROR;

import java.util.EnumSet;
import java.util.Set;
import java.util.function.Supplier;

/**
 * Operations on any application that are allowed only in some states.
 */
public enum ApplicationOperation {
    EVENTLOG_SHRINK("shrink the event log", STOPPED, RUNNING),
    EVENTLOG_SHRINK_SETTINGS_SET("set the event log shrink settings", STOPPED, RUNNING),
    EVENTLOG_SHRINK_SETTINGS_GET("get the event log shrink settings", STOPPED, RUNNING, UPDATE_ERROR, CONVERSION_ERROR),
    EVENTLOG_TRIM("trim the event log", STOPPED, RUNNING),
    EVENTLOG_EXPORT_RANGE("export the event log", STOPPED, RUNNING, UPDATE_ERROR, CONVERSION_ERROR),
    GET_CONNECTED_USERS("get the connected users", STOPPED, RUNNING),
    PULT_STATISTICS("collect statistics", STOPPED, RUNNING);

    private final String actionName;
    private final Set<ApplicationStateType> allowedStates;

    ApplicationOperation(String actionName, ApplicationStateType first, ApplicationStateType... rest) {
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
