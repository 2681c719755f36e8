package com.e1c.g5rt.appengine.application.server.rapi;

/** Keeps an application's event log settings XML and its version. */
public interface EventLogRapi {
    /** The XML last saved, or null. */
    String getSettings();

    void saveSettings(String xml, String version);

    /** The version last saved, or null. */
    String getSettingsVersion();
}
