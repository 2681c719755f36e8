package com.e1c.g5rt.server.appmanager.app.embedded.spi;

import com.e1c.g5rt.app.manager.domain.application.read.ApplicationInfo;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;

/** Told about an embedded application's lifecycle; every method does nothing by default. */
public interface EmbeddedApplicationListener {

    /** @param id the id the application got */
    default void onApplicationIdAssigned(G5ApplicationId id) {
    }

    /** The embedded applications have been started. */
    default void onStarted() {
    }

    /** @param applicationInfo the application after an update */
    default void onApplicationUpdated(ApplicationInfo applicationInfo) {
    }
}
