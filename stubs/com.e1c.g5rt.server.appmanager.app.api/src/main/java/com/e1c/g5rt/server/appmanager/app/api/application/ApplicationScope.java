package com.e1c.g5rt.server.appmanager.app.api.application;

import com.e1c.annotations.Nullable;

import java.util.Collection;

/** What an application archive holds: a plain export or a full copy kept as a safepoint. */
public enum ApplicationScope {
    /** An export: the application's own binary data. */
    DEFAULT(BinaryDataExportMode.OWN_ONLY),
    /** A safepoint: all binary data the application can reach. */
    ALTERNATE(BinaryDataExportMode.FILTERED);

    private final BinaryDataExportMode binaryDataMode;

    ApplicationScope(BinaryDataExportMode binaryDataMode) {
        this.binaryDataMode = binaryDataMode;
    }

    public BinaryDataExportMode getBinaryDataMode() {
        return binaryDataMode;
    }

    /** @return the rules of the FILTERED mode; null, as neither scope narrows its data */
    @Nullable
    public Collection<ApplicationBinaryDataRule> getBinaryDataRules() {
        return null;
    }

    public boolean isBinaryDataIncluded() {
        return binaryDataMode != BinaryDataExportMode.NONE;
    }
}
