package com.e1c.g5rt.utils.common;

/** Argument checks. */
public final class G5Preconditions {
    private G5Preconditions() {
    }

    /**
     * @param reference the value to check
     * @return the value
     * @throws IllegalArgumentException if it is null
     */
    public static <T> T checkArgumentNotNull(T reference) {
        if (reference == null) {
            throw new IllegalArgumentException("Argument must not be null");
        }
        return reference;
    }
}
