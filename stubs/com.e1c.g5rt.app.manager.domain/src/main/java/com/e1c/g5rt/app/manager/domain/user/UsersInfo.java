package com.e1c.g5rt.app.manager.domain.user;

import com.e1c.g5rt.appengine.core.variant.shared.identity.UserInfo;

import java.util.List;

/**
 * The users of an application.
 */
public record UsersInfo(List<UserInfo> users) {
}
