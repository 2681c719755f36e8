package com.e1c.g5rt.eventlog.clientapi;

/** Which part of a search result to return, and in which order. */
public final class FindOptions {
    private final int offset;
    private final int limit;
    private final boolean descending;

    /**
     * @param offset how many matching events to skip
     * @param limit how many events to return at most; -1 for all
     * @param descending true for the newest event first, false for the earliest first
     */
    public FindOptions(int offset, int limit, boolean descending) {
        this.offset = offset;
        this.limit = limit;
        this.descending = descending;
    }

    /** @return how many matching events to skip */
    public int getOffset() {
        return offset;
    }

    /** @return how many events to return at most; -1 for all */
    public int getLimit() {
        return limit;
    }

    /** @return whether the newest event comes first */
    public boolean isDescending() {
        return descending;
    }
}
