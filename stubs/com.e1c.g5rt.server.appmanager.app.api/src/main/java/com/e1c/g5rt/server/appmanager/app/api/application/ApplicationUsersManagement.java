package com.e1c.g5rt.server.appmanager.app.api.application;

import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;

import java.util.UUID;

/** Keeps track of the users that log in to an application. */
public interface ApplicationUsersManagement {
    void onUserLogin(G5ApplicationId applicationId, UUID userId, UUID authorityId);
}
