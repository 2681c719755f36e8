package com.e1c.g5rt.utils.common;

/** String helpers. */
public final class G5Strings {
    private G5Strings() {
    }

    /**
     * @param s the text, may be null
     * @return whether it is null, empty or whitespace only
     */
    public static boolean isNullOrBlank(String s) {
        return s == null || s.isBlank();
    }
}
