package com.e1c.g5rt.app.manager.domain.application.subscriptions;

import lombok.Value;

/**
 * A change of the application manager itself.
 */
@Value
public class AppManagerEvent implements IEvent {
    AppManagerStateChangeType type;

    /**
     * What the application manager did.
     */
    public enum AppManagerStateChangeType {
        STARTED,
        STOPPING
    }
}
