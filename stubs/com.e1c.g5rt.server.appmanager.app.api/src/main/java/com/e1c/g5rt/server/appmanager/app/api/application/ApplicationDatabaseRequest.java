package com.e1c.g5rt.server.appmanager.app.api.application;

import com.e1c.g5rt.app.manager.domain.application.ApplicationDatabaseSettings;

/** A request that names the database of an application. */
public interface ApplicationDatabaseRequest {
    ApplicationDatabaseSettings getDatabaseSettings();
}
