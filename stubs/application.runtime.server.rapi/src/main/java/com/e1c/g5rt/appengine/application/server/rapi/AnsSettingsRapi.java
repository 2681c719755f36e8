package com.e1c.g5rt.appengine.application.server.rapi;

/** The settings an analytics application's site is given: the v8 URL, who may access the site, and connection settings. */
public interface AnsSettingsRapi {
    String getV8Url();

    void setV8Url(String v8Url);

    /** What was written, or {@link UserAccessInfo#EMPTY} when nothing was. */
    UserAccessInfo getUserAccessInfo();

    void setUserAccessInfo(UserAccessInfo userAccessInfo);

    String getConnectionSettings();

    void setConnectionSettings(String connectionSettings);
}
