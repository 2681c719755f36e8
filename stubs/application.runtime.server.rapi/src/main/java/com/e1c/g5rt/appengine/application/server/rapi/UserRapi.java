package com.e1c.g5rt.appengine.application.server.rapi;

import com.e1c.g5rt.appengine.core.variant.shared.identity.AuthProvider;
import com.e1c.g5rt.appengine.core.variant.shared.identity.ReconnectUser;
import com.e1c.g5rt.appengine.core.variant.shared.identity.UserId;
import com.e1c.g5rt.appengine.core.variant.shared.identity.UserInfo;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;

/** Manages the users of one application; user errors are thrown as {@link UserOperationHandlerException}. */
public interface UserRapi {
    UserInfo createUser(UserId id, String name, Map<AuthProvider, Object> claims);

    void removeUser(UserId id);

    void assignRole(UserId id, UUID roleId);

    void reconnectUsers(List<ReconnectUser> users, BiConsumer<ReconnectUser, Throwable> onFail);

    void setEnabled(UserId id, boolean enabled);

    void setLocked(UserId id, boolean locked);

    void updateClaims(UserId id, Map<AuthProvider, Object> claims);

    List<UserInfo> getUsers();

    /** The user, or null when there is none with this id. */
    UserInfo getUser(UserId id);

    void setAdmin(UserId id, boolean admin);

    void setAttributes(UserId id, Map<String, String> attributes);

    void disconnect(UserId id);
}
