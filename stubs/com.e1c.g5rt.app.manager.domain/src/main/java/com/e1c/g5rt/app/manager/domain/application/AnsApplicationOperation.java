package com.e1c.g5rt.app.manager.domain.application;

import static com.e1c.g5rt.app.manager.domain.application.ApplicationStateType.CONVERSION_ERROR;
import static com.e1c.g5rt.app.manager.domain.application.ApplicationStateType.RUNNING;
import static com.e1c.g5rt.app.manager.domain.application.ApplicationStateType.STOPPED;
import static com.e1c.g5rt.app.manager.domain.application.ApplicationStateType.UPDATE_ERROR;

import java.util.EnumSet;
import java.util.Set;
import java.util.function.Supplier;

/**
 * Operations on analytics (ANS) applications that are allowed only in some states. A silent
 * convert-and-update may also retry from UPDATE_ERROR and CONVERSION_ERROR.
 */
public enum AnsApplicationOperation {
    CONVERT_AND_UPDATE_SILENT("convert and update", STOPPED, UPDATE_ERROR, CONVERSION_ERROR),
    WRITE_API_CLIENT("register an API client", STOPPED, RUNNING),
    WRITE_V8_URL("write the V8 URL", STOPPED, RUNNING),
    WRITE_USER_ACCESS_INFO("write the user access info", STOPPED, RUNNING),
    READ_USER_ACCESS_INFO("read the user access info", STOPPED, RUNNING),
    WRITE_CONNECTION_SETTINGS("write the connection settings", STOPPED, RUNNING),
    READ_CONNECTION_SETTINGS("read the connection settings", STOPPED, RUNNING);

    private final String actionName;
    private final Set<ApplicationStateType> allowedStates;

    AnsApplicationOperation(String actionName, ApplicationStateType first, ApplicationStateType... rest) {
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
