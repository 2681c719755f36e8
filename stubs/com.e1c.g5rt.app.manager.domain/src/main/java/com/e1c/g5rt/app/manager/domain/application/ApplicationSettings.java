package com.e1c.g5rt.app.manager.domain.application;

import com.e1c.g5rt.app.manager.domain.internal.JsonConverters;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.utils.crypto.G5AesSivKey;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.threeten.bp.ZoneId;

/**
 * The settings of one application: an immutable snapshot, built only through the builders. There
 * are exactly three kinds: {@link AnsApplicationSettings}, {@link DefaultApplicationSettings} and
 * {@link EmbeddedApplicationSettings}.
 * <p>
 * The instance part (id, publication URI, database, storages, key, instance version) is kept by
 * the server instance; the rest, with the external version, is the external part.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "applicationType")
@JsonSubTypes({
        @JsonSubTypes.Type(value = AnsApplicationSettings.class, name = "ANS"),
        @JsonSubTypes.Type(value = DefaultApplicationSettings.class, name = "DEFAULT"),
        @JsonSubTypes.Type(value = EmbeddedApplicationSettings.class, name = "EMBEDDED")})
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE,
        isGetterVisibility = Visibility.NONE)
public abstract class ApplicationSettings implements Cloneable {
    @JsonSerialize(converter = JsonConverters.IdToText.class)
    @JsonDeserialize(converter = JsonConverters.TextToId.class)
    G5ApplicationId applicationId;
    String publicationUri;
    ApplicationDatabaseSettings database;
    Map<UUID, ApplicationStorage> storages = new LinkedHashMap<>();
    UUID defaultStorageId;
    ApplicationAuthSettings auth;
    @JsonSerialize(converter = JsonConverters.KeyToText.class)
    @JsonDeserialize(converter = JsonConverters.TextToKey.class)
    G5AesSivKey anonymousUserBinaryDataKey;
    Version instanceVersion;

    String displayName;
    String description;
    String defaultLocale;
    List<String> permissions;
    boolean developmentMode;
    boolean autostartingScheduledJobsEnabled;
    boolean autostartingEsbEnabled;
    long maxDataUploadSizeKb;
    boolean anonymousUserDataUploadEnabled;
    @JsonSerialize(converter = JsonConverters.ZoneToText.class)
    @JsonDeserialize(converter = JsonConverters.TextToZone.class)
    ZoneId timeZone;
    Version externalVersion;

    /** Whether the external part could be read; not stored. */
    transient boolean externalAvailable = true;

    ApplicationSettings() {
    }

    public G5ApplicationId applicationId() {
        return applicationId;
    }

    public ApplicationDatabaseSettings database() {
        return database;
    }

    public String publicationUri() {
        return publicationUri;
    }

    public String displayName() {
        return displayName;
    }

    public String description() {
        return description;
    }

    public String defaultLocale() {
        return defaultLocale;
    }

    public G5AesSivKey anonymousUserBinaryDataKey() {
        return anonymousUserBinaryDataKey;
    }

    public CompoundVersion compoundVersion() {
        return CompoundVersion.create(instanceVersion, externalVersion);
    }

    public boolean isDevelopmentMode() {
        return developmentMode;
    }

    public boolean autostartingScheduledJobsEnabled() {
        return autostartingScheduledJobsEnabled;
    }

    public boolean autostartingEsbEnabled() {
        return autostartingEsbEnabled;
    }

    public long maxDataUploadSizeKb() {
        return maxDataUploadSizeKb;
    }

    public boolean anonymousUserDataUploadEnabled() {
        return anonymousUserDataUploadEnabled;
    }

    /** The application's time zone; the system default when none was set. */
    public ZoneId timeZone() {
        return timeZone != null ? timeZone : ZoneId.systemDefault();
    }

    public List<String> permissions() {
        return permissions;
    }

    /** Whether a silent convert-and-update makes a backup first; always true. */
    public boolean needsBackupOnUpdate() {
        return true;
    }

    public boolean isExternalAvailable() {
        return externalAvailable;
    }

    /** A builder pre-filled with every value of these settings. */
    public abstract ApplicationSettingsBuilder<?> toBuilder();

    /** A copy whose storages can be changed without touching this object. */
    ApplicationSettings copy() {
        try {
            ApplicationSettings result = (ApplicationSettings) clone();
            result.storages = new LinkedHashMap<>(storages);
            return result;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /** Copies the external part of these settings into {@code target}. */
    void copyExternalTo(ApplicationSettings target) {
        target.displayName = displayName;
        target.description = description;
        target.defaultLocale = defaultLocale;
        target.permissions = permissions;
        target.developmentMode = developmentMode;
        target.autostartingScheduledJobsEnabled = autostartingScheduledJobsEnabled;
        target.autostartingEsbEnabled = autostartingEsbEnabled;
        target.maxDataUploadSizeKb = maxDataUploadSizeKb;
        target.anonymousUserDataUploadEnabled = anonymousUserDataUploadEnabled;
        target.timeZone = timeZone;
        target.externalVersion = externalVersion;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + applicationId + ", " + publicationUri + "]";
    }

    /**
     * The kinds of application.
     */
    public enum ApplicationType {
        ANS,
        EMBEDDED,
        DEFAULT
    }

    /**
     * A mutable accumulator of settings values. Every setter returns the concrete builder, so
     * chains keep its type.
     *
     * @param <B> the concrete builder type
     */
    public abstract static class ApplicationSettingsBuilder<B extends ApplicationSettingsBuilder<B>> {
        /** The settings being filled; {@link #build()} hands out copies of it. */
        final ApplicationSettings draft;

        ApplicationSettingsBuilder(ApplicationSettings draft) {
            this.draft = draft;
        }

        @SuppressWarnings("unchecked")
        final B self() {
            return (B) this;
        }

        public B setApplicationId(G5ApplicationId applicationId) {
            draft.applicationId = applicationId;
            return self();
        }

        public B setDescription(String description) {
            draft.description = description;
            return self();
        }

        public B setDisplayName(String displayName) {
            draft.displayName = displayName;
            return self();
        }

        public B setDefaultLocale(String defaultLocale) {
            draft.defaultLocale = defaultLocale;
            return self();
        }

        public B setPublicationUri(String publicationUri) {
            draft.publicationUri = publicationUri;
            return self();
        }

        public B setAuth(ApplicationAuthSettings auth) {
            draft.auth = auth;
            return self();
        }

        public B setDatabase(ApplicationDatabaseSettings database) {
            draft.database = database;
            return self();
        }

        public B setAnonymousUserBinaryDataKey(G5AesSivKey key) {
            draft.anonymousUserBinaryDataKey = key;
            return self();
        }

        public B setInstanceVersion(Version instanceVersion) {
            draft.instanceVersion = instanceVersion;
            return self();
        }

        public B setExternalVersion(Version externalVersion) {
            draft.externalVersion = externalVersion;
            return self();
        }

        public B setPermissions(List<String> permissions) {
            draft.permissions = permissions;
            return self();
        }

        /** Adds a storage, replacing one with the same id. */
        public B putStorage(ApplicationStorage storage) {
            draft.storages.put(storage.id(), storage);
            return self();
        }

        /** Sets the default storage id as given, whether or not a storage carries it. */
        public B setDefaultStorageId(UUID defaultStorageId) {
            draft.defaultStorageId = defaultStorageId;
            return self();
        }

        /** Marks whether the external part of the settings could be read. */
        public B setExternalAvailable(boolean externalAvailable) {
            draft.externalAvailable = externalAvailable;
            return self();
        }

        public G5ApplicationId getApplicationId() {
            return draft.applicationId;
        }

        public ApplicationDatabaseSettings getDatabase() {
            return draft.database;
        }

        public String getPublicationUri() {
            return draft.publicationUri;
        }

        public Version getInstanceVersion() {
            return draft.instanceVersion;
        }

        public boolean isExternalAvailable() {
            return draft.externalAvailable;
        }

        /** Settings that report exactly the values set so far. */
        public ApplicationSettings build() {
            return draft.copy();
        }
    }
}
