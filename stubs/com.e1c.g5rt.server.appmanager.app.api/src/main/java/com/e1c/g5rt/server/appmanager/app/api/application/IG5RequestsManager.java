package com.e1c.g5rt.server.appmanager.app.api.application;

/** Lists and interrupts the requests an application is serving. */
public interface IG5RequestsManager {
}
