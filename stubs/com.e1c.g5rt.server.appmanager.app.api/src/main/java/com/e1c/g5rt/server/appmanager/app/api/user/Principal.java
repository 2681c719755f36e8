package com.e1c.g5rt.server.appmanager.app.api.user;

import java.util.UUID;

/** Who makes a request: anonymous, or a login at an authentication provider. */
public interface Principal {
    boolean isAnonymous();

    UUID getProvider();

    UUID getLogin();
}
