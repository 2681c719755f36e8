/*
 * Read-only queries about an application's users and user lists. The two connected-user queries
 * are submitted as operations to the OperationManager, and the caller waits for their results.
 * Inside each, the application must exist and allow GET_CONNECTED_USERS before users are read in a
 * transaction. The user-list queries run on the calling thread, check only that the application
 * exists, and read from the external user list repository in a transaction.
 */
package com.e1c.g5rt.server.appmanager.app.internal.application;

import com.e1c.g5rt.app.manager.domain.application.ApplicationOperation;
import com.e1c.g5rt.app.manager.domain.application.ApplicationState;
import com.e1c.g5rt.app.manager.domain.user.UsersInfo;
import com.e1c.g5rt.app.manager.domain.userlist.AppUserList;
import com.e1c.g5rt.app.manager.domain.userlist.UserListIds;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.appengine.core.variant.shared.identity.UserId;
import com.e1c.g5rt.appengine.core.variant.shared.identity.UserInfo;
import com.e1c.g5rt.server.appmanager.app.api.ApplicationSettingsProvider;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationUsersRead;
import com.e1c.g5rt.server.appmanager.app.api.userlist.UserListNotFoundException;
import com.e1c.g5rt.server.appmanager.app.internal.application.appengine.support.ApplicationUserManager;
import com.e1c.g5rt.server.appmanager.repo.external.api.IApplicationExternalUserListRepository;
import com.e1c.g5rt.server.operations.OperationManager;

import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("AppManager.ApplicationUsersReadService")
public class ApplicationUsersReadService
    extends ApplicationServiceBase
    implements ApplicationUsersRead
{
    private final Logger log = LoggerFactory.getLogger(getClass());

    private final IApplicationExternalUserListRepository externalUserListRepository;
    private final ApplicationUserManager userSupport;

    @Autowired
    public ApplicationUsersReadService(ApplicationSettingsProvider settingsProvider,
                                       IApplicationExternalUserListRepository externalUserListRepository,
                                       ApplicationUserManager userSupport,
                                       OperationManager operationManager)
    {
        super(settingsProvider, operationManager);

        this.externalUserListRepository = externalUserListRepository;
        this.userSupport = userSupport;
    }

    @Override
    public UsersInfo getConnectedUsers(G5ApplicationId applicationId) {
        // Submits the work and then waits on the operation's result, so the call is synchronous
        // for the caller even though the work runs as a tracked operation.
        return executeOperation(
            applicationId,
            operationContext -> {
                // This logging and the checks below run when the operation executes, not when
                // getConnectedUsers is entered, so their exceptions arise during the operation's
                // execution.
                log.info("[applicationId={}] get connected users requested.", applicationId);
                ApplicationState applicationState = getApplicationState(applicationId);
                checkStateExists(applicationId, applicationState);
                checkOperationAllowed(ApplicationOperation.GET_CONNECTED_USERS, applicationState);

                // The user listing is wrapped in a UsersInfo, which becomes the operation's
                // result.
                return transactionOperations.execute(status -> {
                    var userList = userSupport.listUsers(applicationId);

                    return new UsersInfo(userList);
                });
            },
            "Get users connected to application"
        )
        .getResult().block();
    }

    @Override
    public UserInfo getConnectedUser(G5ApplicationId applicationId, UUID userId, UUID authorityId) {
        return executeOperation(
                applicationId,
                operationContext -> {
                    log.info("[applicationId={}] get connected user requested.", applicationId);
                    ApplicationState applicationState = getApplicationState(applicationId);
                    checkStateExists(applicationId, applicationState);
                    // Reading one user requires the same GET_CONNECTED_USERS permission as listing
                    // them, so a state that forbids the list also forbids this lookup.
                    checkOperationAllowed(ApplicationOperation.GET_CONNECTED_USERS, applicationState);

                    return transactionOperations.execute(status -> {
                        // UserId takes the user first and its authority (user list) second, as
                        // ApplicationUserManager creates the application's users.
                        return userSupport.getUser(applicationId,
                                new UserId(userId, authorityId));
                    });
                },
                "Get users connected to application"
        )
                .getResult().block();
    }

    @Override
    public UserListIds getUserListIds(G5ApplicationId applicationId) {
        log.info("[applicationId={}] get user lists requested.", applicationId);
        // Unlike the connected-user queries, the list lookups bypass the OperationManager and
        // apply no ApplicationOperation check, only the existence check.
        ApplicationState applicationState = getApplicationState(applicationId);
        checkStateExists(applicationId, applicationState);

        // Returns the ids of the user lists recorded for the application, taken from the userLists
        // field of the repository's info object.
        return transactionOperations.execute(status -> {
            var userListsInfo = externalUserListRepository.getApplicationUserListsInfo(applicationId);
            var userLists = userListsInfo.userLists;
            return new UserListIds(userLists);
        });
    }

    @Override
    public AppUserList getUserList(G5ApplicationId applicationId, UUID userListId) {
        log.info("[applicationId={}] get application user list {} requested.", applicationId, userListId);
        ApplicationState applicationState = getApplicationState(applicationId);
        checkStateExists(applicationId, applicationState);

        return transactionOperations.execute(status -> {
            Optional<AppUserList> userList = externalUserListRepository.getUserList(userListId, applicationId);

            // An empty repository result for this list id and application raises
            // UserListNotFoundException with the requested id.
            return userList.orElseThrow(() -> new UserListNotFoundException(userListId));
        });
    }
}
