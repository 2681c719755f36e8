package com.e1c.g5rt.appengine.application.server.rapi;

import com.e1c.g5rt.appengine.application.server.rapi.entry.ProjectInfoEntry;

/** Reads project information from a project folder. */
public interface ProjectInfoEntryReader {
    ProjectInfoEntry read(String path);
}
