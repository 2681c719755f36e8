package com.e1c.g5rt.server.appmanager.app.api.application;

/**
 * A source of application events that listeners of type {@code L} subscribe to.
 *
 * @param <L> the listener type
 */
public interface ApplicationStateSource<L> {
    void addListener(L listener);
}
