package com.e1c.g5rt.scheduledjob.standalone;

/** Scheduled-job data has a format this storage cannot read. */
public class IncompatibleDataException extends RuntimeException {
    public IncompatibleDataException(String message) {
        super(message);
    }
}
