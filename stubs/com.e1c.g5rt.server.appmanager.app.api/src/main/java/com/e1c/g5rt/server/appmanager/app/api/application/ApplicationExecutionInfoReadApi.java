package com.e1c.g5rt.server.appmanager.app.api.application;

/** Reads how an application is running: its state, requests, jobs and services. */
public interface ApplicationExecutionInfoReadApi {
}
