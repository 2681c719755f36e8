package com.e1c.g5rt.server.appmanager.app.api.application;

import com.e1c.g5rt.app.manager.domain.user.UsersInfo;
import com.e1c.g5rt.app.manager.domain.userlist.AppUserList;
import com.e1c.g5rt.app.manager.domain.userlist.UserListIds;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.appengine.core.variant.shared.identity.UserInfo;

import java.util.UUID;

/** Reads an application's connected users and its user lists. */
public interface ApplicationUsersRead {
    UsersInfo getConnectedUsers(G5ApplicationId applicationId);

    UserInfo getConnectedUser(G5ApplicationId applicationId, UUID userId, UUID authorityId);

    UserListIds getUserListIds(G5ApplicationId applicationId);

    /** @throws com.e1c.g5rt.server.appmanager.app.api.userlist.UserListNotFoundException when the list is missing */
    AppUserList getUserList(G5ApplicationId applicationId, UUID userListId);
}
