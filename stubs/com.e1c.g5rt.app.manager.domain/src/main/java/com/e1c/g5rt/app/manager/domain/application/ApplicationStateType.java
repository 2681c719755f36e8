package com.e1c.g5rt.app.manager.domain.application;

import java.util.EnumSet;
import java.util.Set;

/**
 * The lifecycle state of an application. Each state knows which states it may move to and which
 * state it takes after a server restart.
 */
public enum ApplicationStateType {
    REGISTERED,
    INITIALIZING,
    INITIALIZATION_ERROR,
    PRE_UPDATING,
    UPDATING,
    POST_UPDATING,
    UPDATE_ERROR,
    STOPPED,
    STARTING,
    RUNNING,
    STOPPING,
    DYNAMIC_UPDATE,
    CONVERTING,
    CONVERSION_ERROR,
    DELETING,
    DELETED,
    DELETE_ERROR;

    /**
     * Tells whether an application in this state may move to {@code next}. A state may not move
     * to itself, except UPDATE_ERROR, which start-up reconciliation records again.
     */
    boolean canMoveTo(ApplicationStateType next) {
        return next != null && successors().contains(next);
    }

    private Set<ApplicationStateType> successors() {
        return switch (this) {
            case REGISTERED -> EnumSet.of(INITIALIZING, DELETING);
            case INITIALIZING -> EnumSet.of(PRE_UPDATING, STOPPED, INITIALIZATION_ERROR, UPDATE_ERROR, DELETING);
            case INITIALIZATION_ERROR -> EnumSet.of(INITIALIZING, DELETING);
            case PRE_UPDATING -> EnumSet.of(UPDATING, STOPPED, UPDATE_ERROR);
            case UPDATING -> EnumSet.of(POST_UPDATING, STOPPED, UPDATE_ERROR);
            case POST_UPDATING -> EnumSet.of(STOPPED, UPDATE_ERROR);
            case UPDATE_ERROR -> EnumSet.of(UPDATE_ERROR, PRE_UPDATING, POST_UPDATING, STOPPED, DELETING);
            case STOPPED -> EnumSet.of(STARTING, PRE_UPDATING, CONVERTING, DELETING);
            case STARTING -> EnumSet.of(RUNNING, STOPPING, STOPPED);
            case RUNNING -> EnumSet.of(STOPPING, STOPPED, DYNAMIC_UPDATE);
            case STOPPING -> EnumSet.of(STOPPED);
            case DYNAMIC_UPDATE -> EnumSet.of(RUNNING, STOPPED, UPDATE_ERROR);
            case CONVERTING -> EnumSet.of(STOPPED, CONVERSION_ERROR);
            case CONVERSION_ERROR -> EnumSet.of(CONVERTING, DELETING);
            case DELETING -> EnumSet.of(DELETED, DELETE_ERROR);
            case DELETE_ERROR -> EnumSet.of(DELETING);
            case DELETED -> EnumSet.noneOf(ApplicationStateType.class);
        };
    }

    /**
     * The state an application in this state gets after a server restart. Resting states, and
     * RUNNING and STARTING (which are started again), stay as they are. A stop in progress ends
     * in STOPPED, an interrupted operation in the error state of that operation.
     */
    ApplicationStateType onStartUp() {
        return switch (this) {
            case INITIALIZING -> INITIALIZATION_ERROR;
            case PRE_UPDATING, UPDATING, POST_UPDATING -> UPDATE_ERROR;
            case STOPPING, DYNAMIC_UPDATE -> STOPPED;
            case CONVERTING -> CONVERSION_ERROR;
            case DELETING -> DELETE_ERROR;
            default -> this;
        };
    }
}
