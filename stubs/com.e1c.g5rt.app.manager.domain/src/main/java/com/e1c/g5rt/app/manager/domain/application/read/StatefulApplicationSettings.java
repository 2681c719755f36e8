package com.e1c.g5rt.app.manager.domain.application.read;

import com.e1c.g5rt.app.manager.domain.application.ApplicationErrorMessage;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSettings;
import com.e1c.g5rt.app.manager.domain.application.ApplicationStateType;

/**
 * An application's settings together with its state and last error; any of them may be null.
 */
public final class StatefulApplicationSettings {
    private final ApplicationSettings settings;
    private final ApplicationStateType state;
    private final ApplicationErrorMessage errorMessage;

    private StatefulApplicationSettings(StatefulApplicationSettingsBuilder builder) {
        this.settings = builder.settingsBuilder == null ? null : builder.settingsBuilder.build();
        this.state = builder.stateType;
        this.errorMessage = builder.errorMessage;
    }

    public static StatefulApplicationSettingsBuilder builder() {
        return new StatefulApplicationSettingsBuilder();
    }

    public ApplicationSettings getSettings() {
        return settings;
    }

    public ApplicationStateType getState() {
        return state;
    }

    public ApplicationErrorMessage getErrorMessage() {
        return errorMessage;
    }

    /**
     * Collects a settings builder, a state and an error; the external settings repository fills it
     * too.
     */
    public static final class StatefulApplicationSettingsBuilder {
        private ApplicationSettings.ApplicationSettingsBuilder<?> settingsBuilder;
        private ApplicationStateType stateType;
        private ApplicationErrorMessage errorMessage;

        public StatefulApplicationSettingsBuilder setSettingsBuilder(ApplicationSettings.ApplicationSettingsBuilder<?> builder) {
            this.settingsBuilder = builder;
            return this;
        }

        public ApplicationSettings.ApplicationSettingsBuilder<?> getSettingsBuilder() {
            return settingsBuilder;
        }

        public StatefulApplicationSettingsBuilder setStateType(ApplicationStateType stateType) {
            this.stateType = stateType;
            return this;
        }

        /** Null until someone sets it. */
        public ApplicationStateType getStateType() {
            return stateType;
        }

        public StatefulApplicationSettingsBuilder setErrorMessage(ApplicationErrorMessage errorMessage) {
            this.errorMessage = errorMessage;
            return this;
        }

        /** Builds the settings from the held settings builder and keeps the state and error. */
        public StatefulApplicationSettings build() {
            return new StatefulApplicationSettings(this);
        }
    }
}
