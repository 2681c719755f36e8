package com.e1c.g5rt.appengine.core.variant.shared.application;

/** The registry of application archive format versions. */
public final class ArchiveVersion {
    private ArchiveVersion() {
    }

    /** The archive format versions; the number is what manifest.json holds. */
    public enum Versions {
        VERSION_0(0), VERSION_5(5), VERSION_6(6), VERSION_7(7);

        private final int number;

        Versions(int number) {
            this.number = number;
        }

        public int getNumber() {
            return number;
        }
    }

    public static Versions latest() {
        return Versions.VERSION_7;
    }

    public static boolean isKnown(int number) {
        return fromNumber(number) != null;
    }

    /** The version with this number, or null when it is unknown. */
    public static Versions fromNumber(int number) {
        for (Versions v : Versions.values()) {
            if (v.number == number) {
                return v;
            }
        }
        return null;
    }
}
