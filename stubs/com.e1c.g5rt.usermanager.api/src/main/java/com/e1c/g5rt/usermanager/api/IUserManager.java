package com.e1c.g5rt.usermanager.api;

/** Registers and stores users. */
public interface IUserManager {
    /**
     * @param description the user to register, built by {@link UserBuilder}
     * @return the registered user
     */
    IUser registerUser(IUserDescription description);

    /** Stores the user's changes, such as new access tokens. */
    void updateUser(IUser user);
}
