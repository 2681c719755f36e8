package com.e1c.g5rt.eventlog.clientapi;

/** How important an event is. */
public enum EventImportance {
    INFORMATION, NOTE, WARNING, ERROR
}
