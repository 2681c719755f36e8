package com.e1c.g5rt.usermanager.api;

import java.util.UUID;

/** What a new user is registered with. */
public interface IUserDescription {
    /** @return the user id */
    UUID id();

    /** @return the user list the user belongs to */
    IUserList userList();

    /** @return the name */
    String name();
}
