package com.e1c.g5rt.appengine.application.server.rapi.reflection;

/** The settings of a reflection write session: the project the data belongs to. */
public final class SessionConfig {
    private final LastProjectInfo lastProjectInfo;

    public SessionConfig(LastProjectInfo lastProjectInfo) {
        this.lastProjectInfo = lastProjectInfo;
    }

    public LastProjectInfo getLastProjectInfo() {
        return lastProjectInfo;
    }
}
