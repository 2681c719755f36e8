package com.e1c.g5rt.server.appmanager.app.api.user;

import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.appengine.core.variant.shared.identity.UserInfo;

import java.util.Optional;

/** Finds the application user a principal stands for. */
public interface IPrincipalLocator {
    Optional<UserInfo> locateUser(Principal principal, G5ApplicationId applicationId);
}
