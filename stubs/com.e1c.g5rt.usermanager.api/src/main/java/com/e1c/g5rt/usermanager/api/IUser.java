package com.e1c.g5rt.usermanager.api;

import java.util.Map;
import java.util.UUID;

/** A user of a user list. */
public interface IUser {
    /** @return the id */
    UUID id();

    /** @return the name */
    String name();

    /** @return the user list the user belongs to */
    IUserList userList();

    /** @return the user's claims per account service */
    Map<IAccountServiceType, Object> claims();

    /**
     * Adds an access token to this user; {@link IUserManager#updateUser(IUser)} stores it.
     *
     * @param token the token, which is also its client id
     * @param password the token's password
     * @param description what the token is for
     * @return the token
     */
    IAccessToken registerAccessToken(String token, String password, String description);
}
