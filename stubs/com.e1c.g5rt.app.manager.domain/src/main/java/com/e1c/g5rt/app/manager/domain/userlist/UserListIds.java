package com.e1c.g5rt.app.manager.domain.userlist;

import java.util.List;
import java.util.UUID;

/**
 * The ids of an application's user lists.
 */
public record UserListIds(List<UUID> userListIds) {
}
