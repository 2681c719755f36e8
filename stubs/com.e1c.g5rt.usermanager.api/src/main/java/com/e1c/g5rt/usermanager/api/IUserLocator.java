package com.e1c.g5rt.usermanager.api;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

/** Finds users. */
public interface IUserLocator {
    /** @return the user of the given id in the given user list */
    Optional<IUser> findById(UUID userId, UUID userListId);

    /** @return the users of the user list; none if it is unknown */
    List<IUser> findInUserList(UUID userListId);
}
