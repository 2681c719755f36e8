package com.e1c.g5rt.appengine.application.server.rapi;

/** Engine services that need no application context. */
public interface RapiClient {
    ProjectInfoEntryReader getProjectReader();
}
