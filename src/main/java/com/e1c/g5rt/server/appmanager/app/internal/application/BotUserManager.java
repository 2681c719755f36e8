/*
 * Keeps one bot user with a fixed id in an application's default user list and issues access
 * tokens for it. writeApiClient calls findOrCreateBotUser first, then createAccessToken with a
 * generated password.
 */
package com.e1c.g5rt.server.appmanager.app.internal.application;

import com.e1c.g5rt.app.manager.domain.userlist.AppUserList;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.server.appmanager.app.api.userlist.IApplicationUserListService;
import com.e1c.g5rt.server.appmanager.app.internal.TransactionalOperationsBase;
import com.e1c.g5rt.usermanager.api.IAccessToken;
import com.e1c.g5rt.usermanager.api.IUser;
import com.e1c.g5rt.usermanager.api.IUserDescription;
import com.e1c.g5rt.usermanager.api.IUserList;
import com.e1c.g5rt.usermanager.api.IUserManagerFacade;
import com.e1c.g5rt.usermanager.api.UserBuilder;
import com.e1c.g5rt.utils.crypto.CryptoUtils;

import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("AppManager.AnsUserManager")
class BotUserManager extends TransactionalOperationsBase {

    /**
     * The same id is used for every application; the user is looked up by id within a specific
     * user list, not globally.
     */
    private static final UUID BOT_USER_ID = UUID.fromString("5c2997fd-c0d9-48c9-9792-274dff77dbd8");

    @Autowired
    private IUserManagerFacade userManagerFacade;
    @Autowired
    private IApplicationUserListService userListService;

    IUser findOrCreateBotUser(G5ApplicationId applicationId) {
        AppUserList userList = userListService.getDefaultUserList(applicationId);
        // If the id is not found in the default list, the list is resolved (orElseThrow fails if
        // it is missing). A user named "ans-bot-user-" plus the id is then registered there.
        return userManagerFacade.userLocator().findById(BOT_USER_ID, userList.userListId())
                .orElseGet(() -> {
                    IUserList botUserList = userManagerFacade.userListLocator().findById(userList.userListId()).orElseThrow();
                    IUserDescription userDescription = UserBuilder.create(BOT_USER_ID, botUserList, "ans-bot-user-"+BOT_USER_ID)
                            .build();
                    return userManagerFacade.userManager().registerUser(userDescription);
                });
    }

    /**
     * A random token string is registered on the user with the given password. updateUser is then
     * called so the user manager receives the user with its new token.
     */
    IAccessToken createAccessToken(IUser user, String password) {
        String token = CryptoUtils.generateSecureRandomString();
        IAccessToken accessToken = user.registerAccessToken(token, password,"generated token");
        userManagerFacade.userManager().updateUser(user);
        return accessToken;
    }
}
