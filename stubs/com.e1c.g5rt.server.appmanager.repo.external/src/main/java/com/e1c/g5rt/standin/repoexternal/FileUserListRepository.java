package com.e1c.g5rt.standin.repoexternal;

import com.e1c.chassis.app.instance.api.IInstance;
import com.e1c.g5rt.app.manager.domain.userlist.AppUserList;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.server.appmanager.repo.external.api.IApplicationExternalUserListRepository;
import com.e1c.g5rt.server.appmanager.repo.instance.application.IApplicationInitializationProcessRepository;
import com.e1c.g5rt.standin.repoinstance.JsonFileStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.stereotype.Component;

/**
 * Stand-in: the shared repository of the applications' user lists, kept in one JSON file. A new application's lists
 * are those of its initialization process until its first shared state is written, when they are taken over.
 */
@Component("StandIn.FileUserListRepository")
public class FileUserListRepository implements IApplicationExternalUserListRepository {

    private final JsonFileStore<AppLists> store;
    private final IApplicationInitializationProcessRepository processes;

    /**
     * @param instance gives the data directory
     * @param processes hold the user lists of applications being created
     */
    public FileUserListRepository(IInstance instance, IApplicationInitializationProcessRepository processes) {
        this.store = new JsonFileStore<>(instance, "user-lists", AppLists.class);
        this.processes = processes;
    }

    @Override
    public void register(AppUserList userList) {
        update(userList);
    }

    @Override
    public synchronized void update(AppUserList userList) {
        List<AppUserList> lists = new ArrayList<>(getUserLists(userList.appId()));
        lists.remove(userList);
        lists.add(userList);
        store.put(userList.appId().toString(), new AppLists(lists));
    }

    @Override
    public AppUserList getDefaultUserList(G5ApplicationId applicationId) {
        return getUserLists(applicationId).stream().filter(AppUserList::isDefault).findFirst().orElse(null);
    }

    @Override
    public List<AppUserList> getUserLists(G5ApplicationId applicationId) {
        AppLists lists = store.get(applicationId.toString());
        if (lists != null) {
            return List.copyOf(lists.lists());
        }
        return processes.find(applicationId)
            .filter(process -> process.isNew() && process.getCreateContext().getAppUserLists() != null)
            .map(process -> List.copyOf(process.getCreateContext().getAppUserLists()))
            .orElse(List.of());
    }

    @Override
    public Optional<AppUserList> getUserList(UUID userListId, G5ApplicationId applicationId) {
        return getUserLists(applicationId).stream().filter(list -> list.userListId().equals(userListId)).findFirst();
    }

    @Override
    public ApplicationUserListInfo getApplicationUserListsInfo(G5ApplicationId applicationId) {
        List<AppUserList> lists = getUserLists(applicationId);
        if (lists.isEmpty()) {
            return null;
        }
        AppUserList defaultList = getDefaultUserList(applicationId);
        return new ApplicationUserListInfo(lists.stream().map(AppUserList::userListId).toList(),
            defaultList == null ? null : defaultList.userListId());
    }

    /**
     * Stores the user lists of a new application's create context, unless the application has lists already.
     *
     * @param applicationId the application
     */
    synchronized void adoptNewApplicationLists(G5ApplicationId applicationId) {
        if (store.get(applicationId.toString()) != null) {
            return;
        }
        processes.find(applicationId)
            .filter(process -> process.isNew() && process.getCreateContext().getAppUserLists() != null)
            .ifPresent(process -> store.put(applicationId.toString(),
                new AppLists(List.copyOf(process.getCreateContext().getAppUserLists()))));
    }

    /** One application's user lists. */
    record AppLists(List<AppUserList> lists) {
    }
}
