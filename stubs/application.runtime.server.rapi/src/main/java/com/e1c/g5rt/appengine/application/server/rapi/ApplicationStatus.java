package com.e1c.g5rt.appengine.application.server.rapi;

/** The state of an application's data and project as the engine sees it. */
public enum ApplicationStatus {
    OK, NEEDS_UPDATE, NEEDS_CONVERSION, UNSUPPORTED_FORMAT
}
