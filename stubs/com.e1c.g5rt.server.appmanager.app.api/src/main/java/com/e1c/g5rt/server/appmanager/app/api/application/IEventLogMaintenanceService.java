package com.e1c.g5rt.server.appmanager.app.api.application;

/** Maintains an application's event log: shrinking, trimming, settings and export. */
public interface IEventLogMaintenanceService {
}
