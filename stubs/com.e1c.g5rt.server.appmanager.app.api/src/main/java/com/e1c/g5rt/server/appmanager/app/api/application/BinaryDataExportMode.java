package com.e1c.g5rt.server.appmanager.app.api.application;

/** Which binary data of an application an export includes. */
public enum BinaryDataExportMode {
    /** The application's own data, plus the data that a rule of the scope accepts; all of it without rules. */
    FILTERED,
    /** Only the application's own data. */
    OWN_ONLY,
    /** No binary data. */
    NONE
}
