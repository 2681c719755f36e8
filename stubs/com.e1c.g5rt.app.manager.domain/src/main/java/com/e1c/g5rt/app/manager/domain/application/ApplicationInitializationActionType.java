package com.e1c.g5rt.app.manager.domain.application;

/**
 * What an initialization process was started for.
 */
public enum ApplicationInitializationActionType {
    CREATE,
    REGISTER,
    IMPORT,
    RESTORE_FROM_SAFEPOINT
}
