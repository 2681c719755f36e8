package com.e1c.g5rt.appengine.application.server.rapi;

import com.e1c.g5.runtime.core.context.rapi.ApplicationContext2;

/** A per-context runtime handle of one application. */
public interface ApplicationRuntime {
    /** The path of the persisted project folder that {@link #updateConfiguration()} applies. */
    void setConfigurationPath(String path);

    void setDynamicUpdate(boolean dynamic);

    /** Installs the project at the configured path; true when the installed project changed. */
    boolean updateConfiguration();

    ApplicationStatus getStatus();

    ApplicationUpdateRapi getUpdateRapi();

    /** The application's status, for use as a method reference with a rapi and a context. */
    static ApplicationStatus getStatus(ApplicationRapi rapi, ApplicationContext2 ctx) {
        return rapi.getApplicationRuntime(ctx).getStatus();
    }

    /** The application's update interface, for use as a method reference with a rapi and a context. */
    static ApplicationUpdateRapi getUpdateRapi(ApplicationRapi rapi, ApplicationContext2 ctx) {
        return rapi.getApplicationRuntime(ctx).getUpdateRapi();
    }
}
