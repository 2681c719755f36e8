package com.e1c.g5rt.app.manager.domain.application;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * The version of an application's settings: the instance part and, when known, the external part.
 */
public record CompoundVersion(Version instanceVersion, Version externalVersion) {

    /**
     * @param externalVersion null when only the instance version is known
     */
    public static CompoundVersion create(Version instanceVersion, Version externalVersion) {
        return new CompoundVersion(instanceVersion, externalVersion);
    }

    @JsonIgnore
    public boolean isExternalVersionKnown() {
        return externalVersion != null;
    }
}
