/*
 * Finds an application's user record that matches a caller's principal. Anonymous principals get
 * an empty result. Any other principal is turned into a UserId from its login and provider. That
 * id is compared against each user ApplicationUserManager lists for the application, and the first
 * match is returned.
 */
package com.e1c.g5rt.server.appmanager.app.internal.users;

import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.appengine.core.variant.shared.identity.UserId;
import com.e1c.g5rt.appengine.core.variant.shared.identity.UserInfo;
import com.e1c.g5rt.server.appmanager.app.api.user.IPrincipalLocator;
import com.e1c.g5rt.server.appmanager.app.api.user.Principal;
import com.e1c.g5rt.server.appmanager.app.internal.application.appengine.support.ApplicationUserManager;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("AppManager.PrincipalLocatorImpl")
public class PrincipalLocator implements IPrincipalLocator {

    /**
     * The only dependency; it supplies the application's full user list on each lookup.
     */
    private final ApplicationUserManager applicationUserManager;

    @Autowired
    PrincipalLocator(ApplicationUserManager applicationUserManager) {

        this.applicationUserManager = applicationUserManager;
    }

    @Override
    public Optional<UserInfo> locateUser(final Principal principal, final G5ApplicationId applicationId) {

        // Anonymous principals never match, and the user list is not fetched for them.
        if (principal.isAnonymous())
            return Optional.empty();

        // A user is identified by the login and provider pair, in the order ApplicationUserManager
        // creates users (user, then its user list), compared through UserId equality.
        final UserId userId = new UserId(principal.getLogin(), principal.getProvider());

        // Scans every user on each call; if several entries share the same UserId the first in
        // list order wins, and no match gives an empty Optional.
        return applicationUserManager.listUsers(applicationId).stream()
            .filter(userInfo -> userInfo.userId.equals(userId))
            .findFirst();
    }

}
