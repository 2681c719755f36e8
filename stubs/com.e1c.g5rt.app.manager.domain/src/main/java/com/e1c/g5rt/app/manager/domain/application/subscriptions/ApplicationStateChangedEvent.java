package com.e1c.g5rt.app.manager.domain.application.subscriptions;

import com.e1c.g5rt.app.manager.domain.application.ApplicationDataState;
import com.e1c.g5rt.app.manager.domain.application.ApplicationProjectState;
import com.e1c.g5rt.app.manager.domain.application.ApplicationStateType;

import lombok.Builder;
import lombok.Value;

/**
 * A change of an application's state, data state, project state or publication; any field may be
 * null. Equal when all fields are equal.
 */
@Value
@Builder(setterPrefix = "set")
public class ApplicationStateChangedEvent implements IEvent {
    String applicationId;
    EventType eventType;
    String publicationUri;
    ApplicationStateType applicationState;
    ApplicationDataState dataState;
    ApplicationProjectState projectState;
}
