package com.e1c.g5rt.usermanager.api;

import java.util.UUID;

/** Builds the description of a new user. */
public final class UserBuilder {
    private final UUID id;
    private final IUserList userList;
    private final String name;

    private UserBuilder(UUID id, IUserList userList, String name) {
        this.id = id;
        this.userList = userList;
        this.name = name;
    }

    /** @return a builder of the user with the id, in the user list, named so */
    public static UserBuilder create(UUID id, IUserList userList, String name) {
        return new UserBuilder(id, userList, name);
    }

    /** @return the user description */
    public IUserDescription build() {
        return new Description(id, userList, name);
    }

    /** The built description. */
    private record Description(UUID id, IUserList userList, String name) implements IUserDescription {
    }
}
