package com.e1c.g5rt.appengine.application.server.rapi.entry;

/** Whether a project is installed, with a presentation text. */
public enum ProjectStatus {
    NOT_INSTALLED("Not installed"), INSTALLED("Installed");

    private final String presentation;

    ProjectStatus(String presentation) {
        this.presentation = presentation;
    }

    public String presentation() {
        return presentation;
    }
}
