package com.e1c.g5rt.server.validation.api;

/** A rule applied to the validated value as a whole. */
public enum ValidationRule {
    /** The value must be present. */
    REQUIRED
}
