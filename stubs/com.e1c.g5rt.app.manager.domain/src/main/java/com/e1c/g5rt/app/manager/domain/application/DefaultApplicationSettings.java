package com.e1c.g5rt.app.manager.domain.application;

import java.util.List;

import org.threeten.bp.ZoneId;

/**
 * The settings of an ordinary application. Debugging is off and no authentication kinds are
 * listed unless set.
 */
public final class DefaultApplicationSettings extends ApplicationSettings {
    boolean debugEnabled;
    List<String> allowedAuths = List.of();

    DefaultApplicationSettings() {
    }

    public static DefaultApplicationSettingsBuilder builder() {
        return new DefaultApplicationSettingsBuilder(new DefaultApplicationSettings());
    }

    /** A builder pre-filled with every value of {@code source}. */
    public static DefaultApplicationSettingsBuilder builder(DefaultApplicationSettings source) {
        return new DefaultApplicationSettingsBuilder(source.copy());
    }

    public boolean isDebugEnabled() {
        return debugEnabled;
    }

    /** The authentication kinds the application allows. */
    public List<String> allowedAuths() {
        return allowedAuths;
    }

    @Override
    public DefaultApplicationSettingsBuilder toBuilder() {
        return builder(this);
    }

    @Override
    void copyExternalTo(ApplicationSettings target) {
        super.copyExternalTo(target);
        if (target instanceof DefaultApplicationSettings other) {
            other.debugEnabled = debugEnabled;
            other.allowedAuths = allowedAuths;
        }
    }

    /**
     * Builds {@link DefaultApplicationSettings}.
     */
    public static final class DefaultApplicationSettingsBuilder
            extends ApplicationSettingsBuilder<DefaultApplicationSettingsBuilder> {
        DefaultApplicationSettingsBuilder(ApplicationSettings draft) {
            super(draft);
        }

        private DefaultApplicationSettings settings() {
            return (DefaultApplicationSettings) draft;
        }

        /** Null counts as false. */
        public DefaultApplicationSettingsBuilder setAutostartingScheduledJobsEnabled(Boolean enabled) {
            draft.autostartingScheduledJobsEnabled = Boolean.TRUE.equals(enabled);
            return this;
        }

        /** Null counts as false. */
        public DefaultApplicationSettingsBuilder setAutostartingEsbEnabled(Boolean enabled) {
            draft.autostartingEsbEnabled = Boolean.TRUE.equals(enabled);
            return this;
        }

        public DefaultApplicationSettingsBuilder setDevMode(boolean devMode) {
            draft.developmentMode = devMode;
            return this;
        }

        public DefaultApplicationSettingsBuilder setTimeZone(ZoneId timeZone) {
            draft.timeZone = timeZone;
            return this;
        }

        public DefaultApplicationSettingsBuilder setMaxDataUploadSizeKb(long maxDataUploadSizeKb) {
            draft.maxDataUploadSizeKb = maxDataUploadSizeKb;
            return this;
        }

        public DefaultApplicationSettingsBuilder setAnonymousUserDataUploadEnabled(boolean enabled) {
            draft.anonymousUserDataUploadEnabled = enabled;
            return this;
        }

        public DefaultApplicationSettingsBuilder setDebugEnabled(boolean debugEnabled) {
            settings().debugEnabled = debugEnabled;
            return this;
        }

        public DefaultApplicationSettingsBuilder setAllowedAuths(List<String> allowedAuths) {
            settings().allowedAuths = allowedAuths;
            return this;
        }

        @Override
        public DefaultApplicationSettings build() {
            return (DefaultApplicationSettings) super.build();
        }
    }
}
