package com.e1c.g5rt.server.appmanager.app.api.application.pult;

/** The operating system the server runs on. */
public enum PultOsType {
    WINDOWS,
    LINUX,
    MAC
}
