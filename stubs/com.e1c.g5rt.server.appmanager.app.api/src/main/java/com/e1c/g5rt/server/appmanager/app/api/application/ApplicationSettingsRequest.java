package com.e1c.g5rt.server.appmanager.app.api.application;

/** A request from which the settings of a new application are built; its class picks the builder. */
public interface ApplicationSettingsRequest {
}
