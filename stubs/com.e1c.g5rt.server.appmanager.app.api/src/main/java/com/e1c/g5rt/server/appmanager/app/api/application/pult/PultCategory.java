package com.e1c.g5rt.server.appmanager.app.api.application.pult;

/** The categories of statistics reported to the control panel. */
public enum PultCategory {
    COMMON,
    INTEGRATION_BUS
}
