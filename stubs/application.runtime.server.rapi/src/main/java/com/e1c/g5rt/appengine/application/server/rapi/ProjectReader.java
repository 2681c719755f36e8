package com.e1c.g5rt.appengine.application.server.rapi;

import com.e1c.g5rt.appengine.application.server.rapi.entry.ProjectEntry;

/** Reads the project descriptor, hash included, from a project folder. */
public interface ProjectReader {
    ProjectEntry read(String sourcePath);
}
