package com.e1c.g5rt.server.appmanager.repo.external.api;

import com.e1c.g5rt.app.manager.domain.userlist.AppUserList;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

/** The applications' user lists in the shared repository. */
public interface IApplicationExternalUserListRepository {

    /** @param userList a user list to add to its application */
    void register(AppUserList userList);

    /** @param userList replaces the stored list with the same application and id */
    void update(AppUserList userList);

    /**
     * @param applicationId the application
     * @return its default list, or {@code null}
     */
    AppUserList getDefaultUserList(G5ApplicationId applicationId);

    /**
     * @param applicationId the application
     * @return its lists; empty when none
     */
    List<AppUserList> getUserLists(G5ApplicationId applicationId);

    /**
     * @param userListId the list's id
     * @param applicationId the application
     * @return the list, if the application has it
     */
    Optional<AppUserList> getUserList(UUID userListId, G5ApplicationId applicationId);

    /**
     * @param applicationId the application
     * @return the ids of its lists and its default list, or {@code null} when it has none
     */
    ApplicationUserListInfo getApplicationUserListsInfo(G5ApplicationId applicationId);

    /** The ids of an application's user lists and of its default list. */
    final class ApplicationUserListInfo {
        /** The ids of all lists. */
        public final List<UUID> userLists;
        /** The id of the default list. */
        public final UUID defaultUserList;

        /**
         * @param userLists the ids of all lists
         * @param defaultUserList the id of the default list
         */
        public ApplicationUserListInfo(List<UUID> userLists, UUID defaultUserList) {
            this.userLists = userLists;
            this.defaultUserList = defaultUserList;
        }
    }
}
