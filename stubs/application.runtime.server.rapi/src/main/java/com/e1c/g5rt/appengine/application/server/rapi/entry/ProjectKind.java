package com.e1c.g5rt.appengine.application.server.rapi.entry;

/** The kind of a project, with a presentation text. */
public enum ProjectKind {
    APPLICATION("Application"), LIBRARY("Library");

    private final String presentation;

    ProjectKind(String presentation) {
        this.presentation = presentation;
    }

    public String presentation() {
        return presentation;
    }
}
