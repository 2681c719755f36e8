package com.e1c.g5rt.usermanager.api;

import java.util.UUID;

/** Registers user lists. */
public interface IUserListManager {
    /** @return the registered user list */
    IUserList registerUserList(UUID id, String name);
}
