package com.e1c.g5rt.server.instance.lifecycle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The shared log of the server instance's lifecycle. */
public final class LifecycleLogs {
    /** The lifecycle logger. */
    public static final Logger logger = LoggerFactory.getLogger("com.e1c.g5rt.server.instance.lifecycle");

    private LifecycleLogs() {
    }
}
