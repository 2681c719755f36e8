/*
 * Serves application user lists by passing calls to the external user-list repository.
 * Registration, update and the single-application lookups pass their arguments through unchanged.
 * getAllUserLists holds the only logic. It asks the instance settings repository for applications
 * of every application type and fetches each application's lists. It then merges them into one
 * deduplicated list.
 */
package com.e1c.g5rt.server.appmanager.app.internal.userlist;

import com.e1c.annotations.Nonnull;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSettings;
import com.e1c.g5rt.app.manager.domain.userlist.AppUserList;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.server.appmanager.app.api.userlist.IApplicationUserListService;
import com.e1c.g5rt.server.appmanager.app.internal.TransactionalOperationsBase;
import com.e1c.g5rt.server.appmanager.repo.external.api.IApplicationExternalUserListRepository;
import com.e1c.g5rt.server.appmanager.repo.instance.application.IApplicationInstanceSettingsRepository;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("AppManager.ApplicationUserListService")
final class ApplicationUserListService extends TransactionalOperationsBase
    implements IApplicationUserListService {

    /**
     * Receives every read and write of user lists made here.
     */
    @Autowired
    private IApplicationExternalUserListRepository externalUserListRepository;

    /**
     * Used only by getAllUserLists, to enumerate application ids.
     */
    @Autowired
    private IApplicationInstanceSettingsRepository instanceSettingsRepository;

    @Override
    public void registerUserList(AppUserList userList) {
        externalUserListRepository.register(userList);
    }

    @Override
    public void updateUserList(AppUserList userList) {
        externalUserListRepository.update(userList);
    }

    @Override
    public AppUserList getDefaultUserList(G5ApplicationId applicationId) {
        return externalUserListRepository.getDefaultUserList(applicationId);
    }

    @Nonnull
    @Override
    public List<AppUserList> getUserLists(G5ApplicationId applicationId) {
        return externalUserListRepository.getUserLists(applicationId);
    }

    @Nonnull
    @Override
    public List<AppUserList> getAllUserLists() {
        // Passing every ApplicationType value requests settings of all application kinds; only the
        // application id is taken from each settings builder.
        final List<G5ApplicationId> applicationIds = instanceSettingsRepository
            .list(ApplicationSettings.ApplicationType.values())
            .stream()
            .map(ApplicationSettings.ApplicationSettingsBuilder::getApplicationId)
            .collect(Collectors.toList());

        // The set drops lists that AppUserList.equals treats as the same, e.g. lists {L1, L2} and
        // {L2, L3} from two applications merge to three.
        final Set<AppUserList> userLists = new HashSet<>();
        // Makes one repository call per application id.
        applicationIds.stream().forEach(applicationId -> userLists.addAll(externalUserListRepository.getUserLists(applicationId)));
        // The result follows the set's iteration order, which is unspecified and may differ
        // between calls.
        return new ArrayList<>(userLists);
    }

    @Nonnull
    @Override
    public Optional<AppUserList> getUserList(UUID userListId, G5ApplicationId applicationId) {
        // Both the list id and the application id are passed to the repository.
        return externalUserListRepository.getUserList(userListId, applicationId);
    }

}
