package com.e1c.g5rt.server.authmanager.system;

/** The server's system authentication manager. */
public interface SystemAuthManager {
}
