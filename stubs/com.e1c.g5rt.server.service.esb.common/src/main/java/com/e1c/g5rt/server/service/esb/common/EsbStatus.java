package com.e1c.g5rt.server.service.esb.common;

/** The status of an application's integration bus. */
public enum EsbStatus {
    STARTED,
    STOPPED,
    SUSPENDED
}
