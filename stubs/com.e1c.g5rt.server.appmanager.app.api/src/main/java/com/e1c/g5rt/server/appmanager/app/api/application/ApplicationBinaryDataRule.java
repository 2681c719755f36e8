package com.e1c.g5rt.server.appmanager.app.api.application;

import com.e1c.annotations.Nullable;

import java.util.UUID;

import org.threeten.bp.Instant;

/** A rule that lets an export include binary data uploaded in a period, to some storages, matching a filter. */
public interface ApplicationBinaryDataRule {
    /** @return the earliest upload time accepted, inclusive; null for no bound */
    @Nullable
    Instant getUploadedFrom();

    /** @return the latest upload time accepted, inclusive; null for no bound */
    @Nullable
    Instant getUploadedTo();

    boolean appliesToStorage(UUID storageId);

    /** @return the filter the data's object must match; null for any object */
    @Nullable
    String getObjectFilter();
}
