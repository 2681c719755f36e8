package com.e1c.g5rt.app.manager.domain.application;

/**
 * The state of an application's project (its configuration) against the platform.
 */
public enum ApplicationProjectState {
    UNKNOWN,
    LOADING_ERROR,
    NEEDS_UPDATE,
    COMPATIBLE
}
