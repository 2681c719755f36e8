package com.e1c.g5rt.standin.authmanager;

import org.springframework.stereotype.Component;

import com.e1c.g5rt.server.authmanager.system.SystemAuthManager;

/**
 * Stand-in: the server's system authentication manager. No sign-in service runs here, so new
 * applications get no authentication settings of the server.
 */
@Component("StandIn.SystemAuthManager")
public class StandInSystemAuthManager implements SystemAuthManager {

    @Override
    public String getPrimaryAuthSetting() {
        return null;
    }

    @Override
    public String getSecondaryAuthSetting() {
        return null;
    }
}
