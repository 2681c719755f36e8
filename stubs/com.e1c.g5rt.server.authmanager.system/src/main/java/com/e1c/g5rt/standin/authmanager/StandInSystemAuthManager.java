package com.e1c.g5rt.standin.authmanager;

import org.springframework.stereotype.Component;

import com.e1c.g5rt.server.authmanager.system.SystemAuthManager;

/** Stand-in: the server's system authentication manager, which the application manager only holds. */
@Component("StandIn.SystemAuthManager")
public class StandInSystemAuthManager implements SystemAuthManager {
}
