package com.e1c.g5rt.server.authmanager.system;

/** The server's system authentication manager: the authentication settings new applications get. */
public interface SystemAuthManager extends AuthSettingsSource {
}
