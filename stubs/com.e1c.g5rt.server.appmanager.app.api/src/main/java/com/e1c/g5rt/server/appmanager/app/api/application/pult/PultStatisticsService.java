package com.e1c.g5rt.server.appmanager.app.api.application.pult;

/** Statistics of the applications and the server for the control panel. */
public interface PultStatisticsService {
}
