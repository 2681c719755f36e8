package com.e1c.g5rt.app.manager.lifecycle.spi;

/** A server component that lifecycle actions stand for and depend on. */
public enum LifecycleComponent {
    /** The application's database is ready. */
    DATABASE_READY,
    /** The event log service. */
    EVENT_LOG_SERVICE,
    /** The applied web application. */
    APPLIED_WEB_APP,
    /** The analytics service. */
    ANALYTICS_SERVICE;

    /** @return the name that actions of this component are known by */
    public String getComponentName() {
        return name();
    }
}
