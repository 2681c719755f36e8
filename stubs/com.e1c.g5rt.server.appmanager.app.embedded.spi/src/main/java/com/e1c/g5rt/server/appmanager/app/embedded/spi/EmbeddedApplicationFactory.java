package com.e1c.g5rt.server.appmanager.app.embedded.spi;

import com.e1c.g5rt.app.manager.domain.userlist.AppUserList;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;

import java.util.List;
import java.util.UUID;

/** Builds what an embedded application gets on creation. */
public interface EmbeddedApplicationFactory {

    /**
     * @param appId the new application's id
     * @param userListIds the requested user lists
     * @param defaultUserListId the requested default user list
     * @return the user lists the application gets
     */
    UserLists createUserLists(G5ApplicationId appId, List<UUID> userListIds, UUID defaultUserListId);

    /** The user lists of a new embedded application. */
    final class UserLists {
        /** The application's user lists. */
        public final List<AppUserList> appUserLists;
        /** The default user list. */
        public final UUID defaultUserListId;
        /** The ids of all user lists. */
        public final List<UUID> userListIds;

        /**
         * @param appUserLists the application's user lists
         * @param defaultUserListId the default user list
         * @param userListIds the ids of all user lists
         */
        public UserLists(List<AppUserList> appUserLists, UUID defaultUserListId, List<UUID> userListIds) {
            this.appUserLists = appUserLists;
            this.defaultUserListId = defaultUserListId;
            this.userListIds = userListIds;
        }
    }
}
