package com.e1c.g5rt.usermanager.api;

/** A user list, the authority its users belong to. */
public interface IUserList extends IUserListDescription {
}
