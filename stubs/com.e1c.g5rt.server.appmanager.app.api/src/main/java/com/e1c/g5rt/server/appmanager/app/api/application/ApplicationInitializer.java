package com.e1c.g5rt.server.appmanager.app.api.application;

/** Initializes an application's database from its project source. */
public interface ApplicationInitializer {
}
