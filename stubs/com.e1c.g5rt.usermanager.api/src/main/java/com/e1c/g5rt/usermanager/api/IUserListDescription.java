package com.e1c.g5rt.usermanager.api;

import java.util.UUID;

/** Describes a user list. */
public interface IUserListDescription {
    /** @return the id */
    UUID id();

    /** @return the name */
    String name();
}
