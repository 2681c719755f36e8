package com.e1c.g5rt.eventlog.clientapi;

/** The kind of an event: a plain event, or the start or end of an operation. */
public enum EventType {
    EVENT, START_OPERATION, END_OPERATION
}
