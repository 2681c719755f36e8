package com.e1c.g5rt.app.manager.domain.application;

import com.e1c.g5rt.app.manager.domain.internal.JsonConverters;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.Objects;

/**
 * The state of one application. Immutable: a transition returns a new instance and checks that
 * the move is legal.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE,
        isGetterVisibility = Visibility.NONE)
public final class ApplicationState {
    @JsonSerialize(converter = JsonConverters.IdToText.class)
    @JsonDeserialize(converter = JsonConverters.TextToId.class)
    private G5ApplicationId applicationId;
    private ApplicationStateType state;

    private ApplicationState() {
    }

    /**
     * @param state may be null when the state is not known (for example, its repository is
     *              unreachable)
     */
    public ApplicationState(G5ApplicationId applicationId, ApplicationStateType state) {
        this.applicationId = Objects.requireNonNull(applicationId, "applicationId");
        this.state = state;
    }

    /** The initial state of a newly registered application. */
    public static ApplicationState register(G5ApplicationId applicationId) {
        return new ApplicationState(applicationId, ApplicationStateType.REGISTERED);
    }

    public G5ApplicationId getApplicationId() {
        return applicationId;
    }

    /**
     * @throws IllegalStateException when the state is not known
     */
    public ApplicationStateType getState() {
        if (state == null) {
            throw new IllegalStateException("The state of application " + applicationId + " is unavailable.");
        }
        return state;
    }

    /** The state, or null when it is not known. */
    public ApplicationStateType getStateThatMayBeUnavailable() {
        return state;
    }

    /**
     * @throws IllegalApplicationStateException when the application may not move from its state to
     *                                          {@code next}
     */
    public ApplicationState nextState(ApplicationStateType next) {
        if (state == null || !state.canMoveTo(next)) {
            throw new IllegalApplicationStateException(applicationId, state, next);
        }
        return new ApplicationState(applicationId, next);
    }

    /** The state to take after a server restart; equal to this one when nothing changes. */
    public ApplicationState nextStateOnStartUp() {
        return state == null ? this : new ApplicationState(applicationId, state.onStartUp());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ApplicationState other && applicationId.equals(other.applicationId) && state == other.state;
    }

    @Override
    public int hashCode() {
        return Objects.hash(applicationId, state);
    }

    @Override
    public String toString() {
        return applicationId + ":" + state;
    }
}
