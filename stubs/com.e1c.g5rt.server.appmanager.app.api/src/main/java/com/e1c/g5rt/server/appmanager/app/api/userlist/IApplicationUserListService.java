package com.e1c.g5rt.server.appmanager.app.api.userlist;

import com.e1c.annotations.Nonnull;
import com.e1c.g5rt.app.manager.domain.userlist.AppUserList;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

/** The user lists attached to applications. */
public interface IApplicationUserListService {
    void registerUserList(AppUserList userList);

    void updateUserList(AppUserList userList);

    AppUserList getDefaultUserList(G5ApplicationId applicationId);

    @Nonnull
    List<AppUserList> getUserLists(G5ApplicationId applicationId);

    @Nonnull
    List<AppUserList> getAllUserLists();

    @Nonnull
    Optional<AppUserList> getUserList(UUID userListId, G5ApplicationId applicationId);
}
