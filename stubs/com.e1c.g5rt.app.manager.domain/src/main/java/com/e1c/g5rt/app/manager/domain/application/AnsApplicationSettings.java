package com.e1c.g5rt.app.manager.domain.application;

/**
 * The settings of an analytics (ANS) application. Its v8 URL belongs to the instance part.
 */
public final class AnsApplicationSettings extends ApplicationSettings {
    String v8Url;

    AnsApplicationSettings() {
    }

    public static AnsApplicationSettingsBuilder builder() {
        return new AnsApplicationSettingsBuilder(new AnsApplicationSettings());
    }

    /** A builder pre-filled with every value of {@code source}. */
    public static AnsApplicationSettingsBuilder builder(AnsApplicationSettings source) {
        return new AnsApplicationSettingsBuilder(source.copy());
    }

    /** May be null or empty. */
    public String v8Url() {
        return v8Url;
    }

    @Override
    public AnsApplicationSettingsBuilder toBuilder() {
        return builder(this);
    }

    /**
     * Builds {@link AnsApplicationSettings}.
     */
    public static final class AnsApplicationSettingsBuilder extends ApplicationSettingsBuilder<AnsApplicationSettingsBuilder> {
        AnsApplicationSettingsBuilder(ApplicationSettings draft) {
            super(draft);
        }

        public AnsApplicationSettingsBuilder setV8Url(String v8Url) {
            ((AnsApplicationSettings) draft).v8Url = v8Url;
            return this;
        }

        @Override
        public AnsApplicationSettings build() {
            return (AnsApplicationSettings) super.build();
        }
    }
}
