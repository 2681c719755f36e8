package com.e1c.g5rt.server.authmanager.system;

/** A source of an application's authentication settings. */
public interface AuthSettingsSource {
    /** @return the primary authentication setting, may be null */
    String getPrimaryAuthSetting();

    /** @return the secondary authentication setting, may be null */
    String getSecondaryAuthSetting();
}
