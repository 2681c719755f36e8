package com.e1c.g5rt.appengine.core.variant.shared.application;

/** The data format number of an application archive; {@code of(n).toLong() == n}. */
public final class ArchiveFormat {
    private final long format;

    private ArchiveFormat(long format) {
        this.format = format;
    }

    public static ArchiveFormat of(int format) {
        return new ArchiveFormat(format);
    }

    public long toLong() {
        return format;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ArchiveFormat other && other.format == format;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(format);
    }
}
