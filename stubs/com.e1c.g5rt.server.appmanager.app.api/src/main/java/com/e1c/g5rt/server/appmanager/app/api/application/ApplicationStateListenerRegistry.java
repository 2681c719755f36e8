package com.e1c.g5rt.server.appmanager.app.api.application;

/** Reports changes of the applications' data and project states to its listeners. */
public interface ApplicationStateListenerRegistry extends ApplicationStateSource<ApplicationStateListener> {
}
