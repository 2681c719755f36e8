package com.e1c.g5rt.server.appmanager.app.api.application;

import com.e1c.annotations.Nullable;

/** How long an application keeps the events of one importance, by age and by total size. */
public final class EventLogSettings {
    private final String importance;
    private final Integer retentionPeriod;
    private final Long retentionSize;

    private EventLogSettings(Builder builder) {
        this.importance = builder.importance;
        this.retentionPeriod = builder.retentionPeriod;
        this.retentionSize = builder.retentionSize;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** @return the name of an event importance, or null or blank for every importance */
    @Nullable
    public String getImportance() {
        return importance;
    }

    /** @return the age in days after which events go; null for no limit */
    @Nullable
    public Integer getRetentionPeriod() {
        return retentionPeriod;
    }

    /** @return the size in megabytes above which the oldest events go; null for no limit */
    @Nullable
    public Long getRetentionSize() {
        return retentionSize;
    }

    /** Collects the fields of {@link EventLogSettings}. */
    public static final class Builder {
        private String importance;
        private Integer retentionPeriod;
        private Long retentionSize;

        public Builder importance(String importance) {
            this.importance = importance;
            return this;
        }

        public Builder retentionPeriod(Integer retentionPeriod) {
            this.retentionPeriod = retentionPeriod;
            return this;
        }

        public Builder retentionSize(Long retentionSize) {
            this.retentionSize = retentionSize;
            return this;
        }

        public EventLogSettings build() {
            return new EventLogSettings(this);
        }
    }
}
