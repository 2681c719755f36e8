package com.e1c.g5rt.appengine.core.variant.shared.identity;

/** A user of an application as the engine reports it. */
public class UserInfo {
    public final UserId userId;
    public final String name;

    public UserInfo(UserId userId, String name) {
        this.userId = userId;
        this.name = name;
    }
}
