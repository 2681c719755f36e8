package com.e1c.g5rt.usermanager.api;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

/** Finds user lists. */
public interface IUserListLocator {
    /** @return the user list of the id */
    Optional<IUserList> findById(UUID userListId);

    /** @return the known user lists among the ids; unknown ids are left out */
    List<IUserListDescription> findByIds(List<UUID> ids);
}
