/*
 * Exercises user lists, connected users, principal lookup and claim refresh against one server
 * started in a temporary directory. Setup creates one application and gives it a second,
 * non-default list. Each list is registered both in the user manager and in the application's list
 * registry. Setup also adds two users to the default list, both in the user manager and in the
 * application. Tests that need to change list registration create their own applications, so the
 * shared one keeps its two lists. Claims are checked by reading the engine's state file for the
 * application.
 */
package com.e1c.g5rt.server.appmanager.app.internal.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.e1c.g5rt.app.manager.domain.application.ApplicationState;
import com.e1c.g5rt.app.manager.domain.application.ApplicationStateType;
import com.e1c.g5rt.app.manager.domain.application.Version;
import com.e1c.g5rt.app.manager.domain.userlist.AppUserList;
import com.e1c.g5rt.appengine.application.server.rapi.UserOperationHandlerException;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.appengine.core.variant.shared.identity.UserInfo;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationNotFoundException;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationOperationException;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationUsersManagement;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationUsersRead;
import com.e1c.g5rt.server.appmanager.app.api.user.IPrincipalLocator;
import com.e1c.g5rt.server.appmanager.app.api.user.Principal;
import com.e1c.g5rt.server.appmanager.app.api.userlist.IApplicationUserListService;
import com.e1c.g5rt.server.appmanager.app.api.userlist.UserListNotFoundException;
import com.e1c.g5rt.server.appmanager.app.internal.application.appengine.support.ApplicationUserManager;
import com.e1c.g5rt.server.appmanager.repo.external.api.IApplicationExternalStateRepository;
import com.e1c.g5rt.usermanager.api.IAccessToken;
import com.e1c.g5rt.usermanager.api.IAccountServiceType;
import com.e1c.g5rt.usermanager.api.IUser;
import com.e1c.g5rt.usermanager.api.IUserList;
import com.e1c.g5rt.usermanager.api.IUserManagerFacade;
import com.e1c.g5rt.usermanager.api.UserBuilder;
import com.e1c.g5rt.utils.crypto.CryptoUtils;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Users and user lists through the running program: locating a principal's user, the user-list registry, reading
 * connected users and lists, refreshing claims on login.
 */
class ApplicationUsersJobsTest {

    @TempDir
    static Path dir;

    static TestServer server;

    /** An application with two users in its default list and a second, non-default list. */
    static G5ApplicationId app;

    /**
     * Read back after creation, because creating the application already gave it a default list.
     */
    static UUID defaultList;

    /**
     * Also registered for the "sharing" application by another test.
     */
    static UUID secondList;

    static IUser first;

    static IUser second;

    @BeforeAll
    static void start() {
        server = TestServer.start(dir);
        app = server.createDefault("users").getApplicationSettings().applicationId();
        defaultList = lists().getDefaultUserList(app).userListId();
        // Registered as non-default, so the application's default stays `defaultList`.
        secondList = registerList(app, UUID.randomUUID(), false);
        first = addUser(app, defaultList, "first");
        second = addUser(app, defaultList, "second");
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    // J47

    @Test
    void registersUpdatesAndReadsUserLists() {
        // A separate application, so moving its default list leaves `app` untouched.
        G5ApplicationId other = server.createDefault("lists").getApplicationSettings().applicationId();
        UUID otherDefault = lists().getDefaultUserList(other).userListId();
        UUID added = registerList(other, UUID.randomUUID(), false);
        // The old default is cleared before the new list is marked default; afterwards only
        // `added` carries the flag.
        lists().updateUserList(list(other, otherDefault, false));
        lists().updateUserList(list(other, added, true));

        assertEquals(added, lists().getDefaultUserList(other).userListId());
        assertEquals(Set.of(otherDefault, added), ids(lists().getUserLists(other)));
        // Checks each list's default flag, not just which list is reported as default.
        assertEquals(Map.of(otherDefault, false, added, true), lists().getUserLists(other).stream()
            .collect(Collectors.toMap(AppUserList::userListId, AppUserList::isDefault)));
        assertEquals(other, lists().getUserList(added, other).orElseThrow().appId());
        // The console must have lists of its own, and `getAllUserLists` must include them along
        // with the lists of created applications.
        Set<UUID> consoleLists = ids(lists().getUserLists(server.console()));
        assertFalse(consoleLists.isEmpty());
        assertTrue(ids(lists().getAllUserLists()).containsAll(Set.of(defaultList, secondList, otherDefault, added)));
        assertTrue(ids(lists().getAllUserLists()).containsAll(consoleLists), "lists of embedded applications too");
    }

    @Test
    void listsAreKeptPerApplication() {
        G5ApplicationId unknown = new G5ApplicationId(CryptoUtils.generateSecureRandomBytes());
        // `secondList` belongs to `app`, not the console, so the lookup is empty. For an unknown
        // application this service returns null and an empty list rather than throwing.
        assertTrue(lists().getUserList(secondList, server.console()).isEmpty());
        assertNull(lists().getDefaultUserList(unknown));
        assertTrue(lists().getUserLists(unknown).isEmpty());
    }

    @Test
    void allListsHoldAListSharedByTwoApplicationsOnce() {
        G5ApplicationId sharing = server.createDefault("sharing").getApplicationSettings().applicationId();
        // The same list id is registered for a second application.
        registerList(sharing, secondList, false);

        // Exactly one entry, although two applications now hold `secondList`.
        assertEquals(1, lists().getAllUserLists().stream().filter(l -> l.userListId().equals(secondList)).count());
    }

    // J48

    @Test
    void readsConnectedUsersAndUserLists() {
        ApplicationUsersRead read = server.bean(ApplicationUsersRead.class);

        // Keys on the first element of each user's id pair; both users of the default list must
        // appear with their names.
        assertEquals(Map.of(first.id(), "first", second.id(), "second"), read.getConnectedUsers(app).users().stream()
            .collect(Collectors.toMap(u -> u.userId.getFirst(), u -> u.name)));
        UserInfo user = read.getConnectedUser(app, second.id(), defaultList);
        assertEquals("second", user.name);
        // `Set.copyOf` makes the check independent of the order of the ids.
        assertEquals(Set.of(defaultList, secondList), Set.copyOf(read.getUserListIds(app).userListIds()));
        assertEquals(secondList, read.getUserList(app, secondList).userListId());
    }

    @Test
    void readingAnUnknownApplicationOrListFails() {
        ApplicationUsersRead read = server.bean(ApplicationUsersRead.class);
        G5ApplicationId unknown = new G5ApplicationId(CryptoUtils.generateSecureRandomBytes());

        assertThrows(ApplicationNotFoundException.class, () -> read.getConnectedUsers(unknown));
        assertThrows(ApplicationNotFoundException.class, () -> read.getUserListIds(unknown));
        // `secondList` is not registered for the console, so reading it there fails.
        assertThrows(UserListNotFoundException.class, () -> read.getUserList(server.console(), secondList));
    }

    @Test
    void connectedUsersAreRefusedInAStateThatForbidsThemWhileListsAreStillRead() {
        ApplicationUsersRead read = server.bean(ApplicationUsersRead.class);
        G5ApplicationId broken = server.createDefault("broken").getApplicationSettings().applicationId();
        // Stores the UPDATE_ERROR state for a fresh application, so other tests keep their own
        // states.
        server.bean(IApplicationExternalStateRepository.class).write(
            new ApplicationState(broken, ApplicationStateType.UPDATE_ERROR), new Version("ApplicationSettings", broken));

        assertThrows(ApplicationOperationException.class, () -> read.getConnectedUsers(broken));
        // Connected users are refused, but the list ids are still read: just the default list.
        assertEquals(1, read.getUserListIds(broken).userListIds().size());
    }

    // J46

    @Test
    void locatesTheUserOfAPrincipal() {
        // The principal's provider is the list id and its login is the user id.
        assertEquals("second",
            server.bean(IPrincipalLocator.class).locateUser(principal(defaultList, second.id(), false), app)
                .orElseThrow().name);
    }

    @Test
    void anAnonymousOrUnknownPrincipalHasNoUser() {
        IPrincipalLocator locator = server.bean(IPrincipalLocator.class);

        // An anonymous principal and a principal from a list the user is not in both give an empty
        // result, while an unknown application throws.
        assertTrue(locator.locateUser(principal(defaultList, first.id(), true), app).isEmpty());
        assertTrue(locator.locateUser(principal(secondList, first.id(), false), app).isEmpty());
        assertThrows(ApplicationNotFoundException.class, () -> locator.locateUser(
            principal(defaultList, first.id(), false), new G5ApplicationId(CryptoUtils.generateSecureRandomBytes())));
    }

    // J49

    @Test
    void refreshesTheClaimsOfAUserOnLogin() throws IOException {
        IUserManagerFacade users = server.bean(IUserManagerFacade.class);
        // Replaces the stored user with a wrapper that carries one external claim, so a login has
        // something to copy.
        users.userManager().updateUser(new ClaimedUser(first, Map.of(
            new Service(IAccountServiceType.ServiceType.EXTERNAL, "idp"), "first@idp")));

        server.bean(ApplicationUsersManagement.class).onUserLogin(app, first.id(), defaultList);

        // The claim key is the service type and the service id joined by a colon; `second` never
        // logged in and keeps an empty map.
        assertEquals(Map.of("EXTERNAL:idp", "first@idp"), engineClaims(app, first.id()));
        assertEquals(Map.of(), engineClaims(app, second.id()));
    }

    @Test
    void loginOfAnUnknownUserOrApplicationFails() {
        ApplicationUsersManagement management = server.bean(ApplicationUsersManagement.class);
        G5ApplicationId unknown = new G5ApplicationId(CryptoUtils.generateSecureRandomBytes());
        // Registered in the user manager but never created in the application, so its login must
        // fail in the engine.
        IUser stranger = server.bean(IUserManagerFacade.class).userManager().registerUser(
            UserBuilder.create(UUID.randomUUID(), userList(defaultList), "stranger").build());

        assertThrows(ApplicationNotFoundException.class, () -> management.onUserLogin(unknown, first.id(), defaultList));
        // `first` is not in `secondList`, which gives `NoSuchElementException`.
        assertThrows(NoSuchElementException.class, () -> management.onUserLogin(app, first.id(), secondList));
        assertThrows(UserOperationHandlerException.class, () -> management.onUserLogin(app, stranger.id(),
            defaultList));
    }

    /**
     * Looked up on each call rather than cached.
     */
    private static IApplicationUserListService lists() {
        return server.bean(IApplicationUserListService.class);
    }

    private static AppUserList list(G5ApplicationId id, UUID listId, boolean isDefault) {
        return AppUserList.newBuilder().withAppId(id).withUserListId(listId).withDefault(isDefault)
            .createAppUserList();
    }

    /**
     * Registers the list in the user manager first and then in the application's registry. It
     * returns the given id so that callers can pass a random one inline.
     */
    private static UUID registerList(G5ApplicationId id, UUID listId, boolean isDefault) {
        server.bean(IUserManagerFacade.class).userListManager().registerUserList(listId, "list " + listId);
        lists().registerUserList(list(id, listId, isDefault));
        return listId;
    }

    private static Set<UUID> ids(List<AppUserList> lists) {
        return lists.stream().map(AppUserList::userListId).collect(Collectors.toSet());
    }

    private static IUserList userList(UUID listId) {
        // Throws if the user manager has no list with this id.
        return server.bean(IUserManagerFacade.class).userListLocator().findById(listId).orElseThrow();
    }

    /** Registers a user in the list and creates it in the application. */
    private static IUser addUser(G5ApplicationId id, UUID listId, String name) {
        // Random user id; the same name is used in the user manager and in the application.
        IUser user = server.bean(IUserManagerFacade.class).userManager().registerUser(
            UserBuilder.create(UUID.randomUUID(), userList(listId), name).build());
        server.bean(ApplicationUserManager.class).createUser(id, user, name);
        return user;
    }

    private static Principal principal(UUID provider, UUID login, boolean anonymous) {
        // A principal fixed to the given values, for feeding `locateUser`.
        return new Principal() {
            public boolean isAnonymous() {
                return anonymous;
            }

            public UUID getProvider() {
                return provider;
            }

            public UUID getLogin() {
                return login;
            }
        };
    }

    /** The claims the engine keeps for the user of the application, as its state file holds them. */
    private static Map<String, String> engineClaims(G5ApplicationId id, UUID userId) throws IOException {
        // The state file lies at data/appengine/<id>/state.json under the temp directory. Its
        // content.users array holds entries whose "first" is the user id as text and whose
        // "claims" is an object.
        JsonNode state = new ObjectMapper().readTree(dir.resolve("data/appengine/" + id + "/state.json").toFile());
        for (JsonNode user : state.path("content").path("users")) {
            if (user.path("first").asText().equals(userId.toString())) {
                return new ObjectMapper().convertValue(user.path("claims"), Map.class);
            }
        }
        // Reached when no entry matches; `engineClaims(app, second.id())` returning a map means
        // `second` has an entry.
        throw new NoSuchElementException(userId.toString());
    }

    /**
     * Record accessors satisfy `IAccountServiceType`, so it can key a claims map.
     */
    private record Service(IAccountServiceType.ServiceType serviceType, String serviceId) implements IAccountServiceType {
    }

    /** A user of the user manager with other claims. */
    private record ClaimedUser(IUser user, Map<IAccountServiceType, Object> claims) implements IUser {
        public UUID id() {
            return user.id();
        }

        public String name() {
            return user.name();
        }

        public IUserList userList() {
            return user.userList();
        }

        public IAccessToken registerAccessToken(String token, String password, String description) {
            // Not needed by the tests that use this user.
            throw new UnsupportedOperationException();
        }
    }
}
