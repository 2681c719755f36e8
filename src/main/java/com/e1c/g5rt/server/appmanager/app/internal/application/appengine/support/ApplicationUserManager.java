/*
 * Forwards user administration for one application to the UserRapi that AppengineCaller resolves
 * for that application's runtime. Each public method identifies a user by a UserId made from the
 * user's own id and the id of its user list, then makes one UserRapi call. createUser, removeUser,
 * assignRole and reconnectUsers go through runWithUserRapi or applyWithUserRapi, which rethrow
 * UserOperationHandlerException as ApplicationOperationException2. The other methods call UserRapi
 * directly, so their exceptions reach the caller unchanged. Claims are converted from account
 * service types to AuthProvider keys by mapClaims.
 */
package com.e1c.g5rt.server.appmanager.app.internal.application.appengine.support;

import com.e1c.g5rt.appengine.application.server.rapi.ApplicationRapi;
import com.e1c.g5rt.appengine.application.server.rapi.UserOperationHandlerException;
import com.e1c.g5rt.appengine.application.server.rapi.UserRapi;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.appengine.core.variant.shared.identity.AuthProvider;
import com.e1c.g5rt.appengine.core.variant.shared.identity.ReconnectUser;
import com.e1c.g5rt.appengine.core.variant.shared.identity.UserId;
import com.e1c.g5rt.appengine.core.variant.shared.identity.UserInfo;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationOperationException2;
import com.e1c.g5rt.usermanager.api.IAccountServiceType;
import com.e1c.g5rt.usermanager.api.IUser;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("AppManager.ApplicationUserManager")
public class ApplicationUserManager
{
    /**
     * Resolves a UserRapi on every call; no UserRapi is held between calls.
     */
    @Autowired
    private AppengineCaller rapiLocator;

    public UserInfo createUser(G5ApplicationId applicationId, IUser user, String name)
    {
        // The UserId pairs the user's id with the id of the user list it belongs to, the same
        // pairing the UUID-based methods build from their two arguments.
        UserId userId = new UserId(user.id(), user.userList().id());

        // The UserInfo returned by UserRapi is passed back as is; a UserOperationHandlerException
        // from the creation surfaces as ApplicationOperationException2.
        return applyWithUserRapi(userRapi -> userRapi.createUser(userId,
                name,
                mapClaims(user)), applicationId);
    }

    public void removeUser(G5ApplicationId applicationId, UUID userId, UUID userListId)
    {
        UserId userIdModel = new UserId(userId, userListId);

        runWithUserRapi(userRapi -> userRapi.removeUser(userIdModel), applicationId);
    }

    public void assignRole(G5ApplicationId applicationId, UUID userId, UUID userListId, UUID roleId)
    {
        UserId userIdModel = new UserId(userId, userListId);

        runWithUserRapi(userRapi -> userRapi.assignRole(userIdModel, roleId), applicationId);
    }

    public void reconnectUsers(G5ApplicationId applicationId, List<ReconnectUser> users, BiConsumer<ReconnectUser, Throwable> reconnectFailHandler)
    {
        // The list and the failure handler are passed to UserRapi.reconnectUsers unchanged; when
        // and how the handler is invoked is decided there.
        runWithUserRapi(userRapi -> userRapi.reconnectUsers(users, reconnectFailHandler), applicationId);
    }

    public void setUserEnabled(G5ApplicationId applicationId, UUID userId, UUID userListId, boolean enabled)
    {
        // From here on each method calls UserRapi without the wrapping helpers, so a
        // UserOperationHandlerException is not converted to ApplicationOperationException2.
        UserRapi userRapi = rapiLocator.callWithRuntime(applicationId, ApplicationRapi::getUserRapi);
        userRapi.setEnabled(new UserId(userId, userListId), enabled);
    }

    public void setUserLocked(G5ApplicationId applicationId, UUID userId, UUID userListId, boolean locked)
    {
        UserRapi userRapi = rapiLocator.callWithRuntime(applicationId, ApplicationRapi::getUserRapi);
        userRapi.setLocked(new UserId(userId, userListId), locked);
    }

    public void updateUserClaims(G5ApplicationId applicationId, IUser user)
    {
        UserRapi userRapi = rapiLocator.callWithRuntime(applicationId, ApplicationRapi::getUserRapi);
        // The claims are sent in full, converted by mapClaims the same way as in createUser.
        userRapi.updateClaims(new UserId(user.id(), user.userList().id()), mapClaims(user));
    }

    public List<UserInfo> listUsers(G5ApplicationId applicationId)
    {
        UserRapi userRapi = rapiLocator.callWithRuntime(applicationId, ApplicationRapi::getUserRapi);
        return userRapi.getUsers();
    }

    public UserInfo getUser(G5ApplicationId applicationId, UserId userId)
    {
        UserRapi userRapi = rapiLocator.callWithRuntime(applicationId, ApplicationRapi::getUserRapi);
        return userRapi.getUser(userId);
    }

    public void setUserAdmin(G5ApplicationId applicationId, UUID userId, UUID userListId, boolean admin)
    {
        UserRapi userRapi = rapiLocator.callWithRuntime(applicationId, ApplicationRapi::getUserRapi);
        userRapi.setAdmin(new UserId(userId, userListId), admin);
    }

    public void setUserAttributes(G5ApplicationId applicationId, UUID userId, UUID userListId, Map<String, String> attributes)
    {
        UserRapi userRapi = rapiLocator.callWithRuntime(applicationId, ApplicationRapi::getUserRapi);

        userRapi.setAttributes(new UserId(userId, userListId), attributes);
    }

    public void disconnectUser(G5ApplicationId applicationId, UUID userId, UUID userListId)
    {
        UserRapi userRapi = rapiLocator.callWithRuntime(applicationId, ApplicationRapi::getUserRapi);

        userRapi.disconnect(new UserId(userId, userListId));
    }

    /**
     * Builds each key from the account service type's enum name and its service id; values are
     * kept unchanged. Collectors.toMap throws IllegalStateException when two claims map to equal
     * AuthProvider keys, and NullPointerException on a null claim value.
     */
    private Map<AuthProvider, Object> mapClaims(IUser user)
    {
        return user.claims().entrySet().stream()
                .collect(Collectors.toMap(e -> {
                    IAccountServiceType accServ = e.getKey();
                    return new AuthProvider(accServ.serviceType().name(), accServ.serviceId());
                }, Map.Entry::getValue));
    }

    /**
     * The UserRapi lookup sits outside the try, so a failure to resolve it is not wrapped; only
     * exceptions from the consumer's own call are converted. The message is passed as a method
     * reference and read only when requested.
     */
    private void runWithUserRapi(Consumer<UserRapi> consumer, G5ApplicationId applicationId)
    {
        UserRapi userRapi = rapiLocator.callWithRuntime(applicationId, ApplicationRapi::getUserRapi);

        try
        {
            consumer.accept(userRapi);
        }
        catch (UserOperationHandlerException e)
        {
            throw new ApplicationOperationException2(e::getLocalizedMessage, e);
        }
    }

    /**
     * Same wrapping as runWithUserRapi, for calls whose result must be returned to the caller.
     */
    private <R> R applyWithUserRapi(Function<UserRapi, R> function, G5ApplicationId applicationId)
    {
        UserRapi userRapi = rapiLocator.callWithRuntime(applicationId, ApplicationRapi::getUserRapi);

        try
        {
            return function.apply(userRapi);
        }
        catch (UserOperationHandlerException e)
        {
            throw new ApplicationOperationException2(e::getLocalizedMessage, e);
        }
    }
}
