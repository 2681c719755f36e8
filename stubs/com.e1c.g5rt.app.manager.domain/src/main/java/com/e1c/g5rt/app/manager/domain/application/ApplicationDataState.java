package com.e1c.g5rt.app.manager.domain.application;

/**
 * The state of an application's data. Writes need UP_TO_DATE; NEEDS_CONVERSION triggers a
 * conversion.
 */
public enum ApplicationDataState {
    UNKNOWN,
    LOADING_ERROR,
    UNSUPPORTED_FORMAT,
    UP_TO_DATE,
    NEEDS_CONVERSION
}
