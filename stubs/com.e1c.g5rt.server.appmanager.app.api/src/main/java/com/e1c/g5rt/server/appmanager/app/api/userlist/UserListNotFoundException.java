package com.e1c.g5rt.server.appmanager.app.api.userlist;

import com.e1c.g5rt.server.appmanager.app.api.ApplicationBaseException;
import com.e1c.g5rt.server.appmanager.app.api.application.IMessageList;

import java.util.UUID;

/** An application has no user list with the given id. */
public class UserListNotFoundException extends ApplicationBaseException {
    public UserListNotFoundException(UUID userListId) {
        super(() -> IMessageList.Messages.userListNotFound(String.valueOf(userListId)));
    }
}
