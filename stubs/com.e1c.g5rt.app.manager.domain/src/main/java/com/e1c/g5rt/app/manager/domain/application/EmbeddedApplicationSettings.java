package com.e1c.g5rt.app.manager.domain.application;

/**
 * The settings of an application bundled with the server.
 */
public final class EmbeddedApplicationSettings extends ApplicationSettings {
    String embeddedProjectVersion;

    EmbeddedApplicationSettings() {
    }

    public static EmbeddedApplicationSettingsBuilder builder() {
        return new EmbeddedApplicationSettingsBuilder(new EmbeddedApplicationSettings());
    }

    /** A builder pre-filled with every value of {@code source}. */
    public static EmbeddedApplicationSettingsBuilder builder(EmbeddedApplicationSettings source) {
        return new EmbeddedApplicationSettingsBuilder(source.copy());
    }

    /** The version of the bundled project that is installed. */
    public String embeddedProjectVersion() {
        return embeddedProjectVersion;
    }

    @Override
    public EmbeddedApplicationSettingsBuilder toBuilder() {
        return builder(this);
    }

    @Override
    void copyExternalTo(ApplicationSettings target) {
        super.copyExternalTo(target);
        if (target instanceof EmbeddedApplicationSettings embedded) {
            embedded.embeddedProjectVersion = embeddedProjectVersion;
        }
    }

    /**
     * Builds {@link EmbeddedApplicationSettings}.
     */
    public static final class EmbeddedApplicationSettingsBuilder
            extends ApplicationSettingsBuilder<EmbeddedApplicationSettingsBuilder> {
        EmbeddedApplicationSettingsBuilder(ApplicationSettings draft) {
            super(draft);
        }

        public EmbeddedApplicationSettingsBuilder setEmbeddedProjectVersion(String version) {
            ((EmbeddedApplicationSettings) draft).embeddedProjectVersion = version;
            return this;
        }

        @Override
        public EmbeddedApplicationSettings build() {
            return (EmbeddedApplicationSettings) super.build();
        }
    }
}
