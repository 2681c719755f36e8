package com.e1c.g5rt.app.manager.domain.application;

import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;

/**
 * Thrown when an application is asked to move to a state that its current state does not allow.
 */
public class IllegalApplicationStateException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    IllegalApplicationStateException(G5ApplicationId applicationId, ApplicationStateType from, ApplicationStateType to) {
        super("Application " + applicationId + " cannot move from state " + from + " to state " + to + ".");
    }
}
