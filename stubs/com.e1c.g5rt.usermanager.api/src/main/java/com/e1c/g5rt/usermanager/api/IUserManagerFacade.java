package com.e1c.g5rt.usermanager.api;

/** Entry point to the user manager. */
public interface IUserManagerFacade {
    /** @return the user lookups */
    IUserLocator userLocator();

    /** @return the user-list lookups */
    IUserListLocator userListLocator();

    /** @return the user changes */
    IUserManager userManager();

    /** @return the user-list changes */
    IUserListManager userListManager();
}
