package com.e1c.g5rt.server.service.eventlog;

import java.nio.file.Path;

/** A stored partition of an event log: its file name and a readable file holding it. */
public interface EventLogSource {
    /** @return the partition file name */
    String getKey();

    /** @return a readable file holding the partition */
    Path getFile();
}
