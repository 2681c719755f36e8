package com.e1c.g5rt.appengine.application.server.rapi;

import java.util.List;

/** Who may access an application's site, and whether the site is public. */
public final class UserAccessInfo {
    public static final UserAccessInfo EMPTY = new UserAccessInfo(List.of(), false);

    private final List<String> usersWhoHasAccessToSite;
    private final boolean publicSite;

    public UserAccessInfo(List<String> usersWhoHasAccessToSite, boolean publicSite) {
        this.usersWhoHasAccessToSite = List.copyOf(usersWhoHasAccessToSite);
        this.publicSite = publicSite;
    }

    public List<String> getUsersWhoHasAccessToSite() {
        return usersWhoHasAccessToSite;
    }

    public boolean isPublicSite() {
        return publicSite;
    }
}
