package com.e1c.g5rt.server.appmanager.app.api.application;

/** Reports application lifecycle events, such as an application stopping, to its listeners. */
public interface ApplicationLifecycleApi extends ApplicationStateSource<ApplicationLifecycleListener> {
}
