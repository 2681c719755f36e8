package com.e1c.g5rt.server.appmanager.app.api.application;

/** Where the project of an application comes from: an uploaded file or a stream. */
public interface ApplicationSourceRef {
}
