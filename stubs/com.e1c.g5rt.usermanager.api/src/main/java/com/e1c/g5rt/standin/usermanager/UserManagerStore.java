package com.e1c.g5rt.standin.usermanager;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import com.e1c.chassis.app.instance.api.IInstance;
import com.e1c.g5rt.usermanager.api.IAccessToken;
import com.e1c.g5rt.usermanager.api.IAccountServiceType;
import com.e1c.g5rt.usermanager.api.IUser;
import com.e1c.g5rt.usermanager.api.IUserDescription;
import com.e1c.g5rt.usermanager.api.IUserList;
import com.e1c.g5rt.usermanager.api.IUserListDescription;
import com.e1c.g5rt.usermanager.api.IUserListLocator;
import com.e1c.g5rt.usermanager.api.IUserListManager;
import com.e1c.g5rt.usermanager.api.IUserLocator;
import com.e1c.g5rt.usermanager.api.IUserManager;
import com.e1c.g5rt.usermanager.api.IUserManagerFacade;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Stand-in: the server's user manager, holding user lists, users with their claims and access tokens (passwords as
 * SHA-256) in {@code <data directory>/usermanager/users.json}.
 */
@Component("StandIn.UserManager")
public class UserManagerStore
        implements IUserManagerFacade, IUserLocator, IUserListLocator, IUserManager, IUserListManager {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private final IInstance instance;
    private Data data;

    /** @param instance gives the data directory */
    @Autowired
    public UserManagerStore(IInstance instance) {
        this.instance = instance;
    }

    @Override
    public IUserLocator userLocator() {
        return this;
    }

    @Override
    public IUserListLocator userListLocator() {
        return this;
    }

    @Override
    public IUserManager userManager() {
        return this;
    }

    @Override
    public IUserListManager userListManager() {
        return this;
    }

    @Override
    public synchronized Optional<IUser> findById(UUID userId, UUID userListId) {
        return Optional.ofNullable(data().users.get(key(userId, userListId))).map(this::toUser);
    }

    @Override
    public synchronized List<IUser> findInUserList(UUID userListId) {
        return data().users.values().stream().filter(u -> u.userListId().equals(userListId)).map(this::toUser)
            .collect(Collectors.toList());
    }

    @Override
    public synchronized Optional<IUserList> findById(UUID userListId) {
        return Optional.ofNullable(data().userLists.get(userListId));
    }

    @Override
    public synchronized List<IUserListDescription> findByIds(List<UUID> ids) {
        return ids.stream().map(data().userLists::get).filter(l -> l != null).collect(Collectors.toList());
    }

    @Override
    public synchronized IUser registerUser(IUserDescription description) {
        UUID listId = description.userList().id();
        if (!data().userLists.containsKey(listId)) {
            throw new NoSuchElementException("Unknown user list " + listId);
        }
        UserRecord user = new UserRecord(description.id(), listId, description.name(), List.of(), List.of());
        data().users.put(key(user.id(), listId), user);
        save();
        return toUser(user);
    }

    @Override
    public synchronized void updateUser(IUser user) {
        String key = key(user.id(), user.userList().id());
        UserRecord stored = data().users.get(key);
        if (stored == null) {
            throw new NoSuchElementException("Unknown user " + key);
        }
        List<TokenRecord> tokens = user instanceof StoredUser ? ((StoredUser) user).tokens : stored.tokens();
        List<ClaimRecord> claims = user.claims().entrySet().stream()
            .map(e -> new ClaimRecord(e.getKey().serviceType(), e.getKey().serviceId(), e.getValue())).toList();
        data().users.put(key,
            new UserRecord(stored.id(), stored.userListId(), user.name(), List.copyOf(tokens), claims));
        save();
    }

    @Override
    public synchronized IUserList registerUserList(UUID id, String name) {
        UserListRecord list = new UserListRecord(id, name);
        data().userLists.put(id, list);
        save();
        return list;
    }

    private IUser toUser(UserRecord user) {
        return new StoredUser(user, data().userLists.get(user.userListId()));
    }

    private static String key(UUID userId, UUID userListId) {
        return userId + "@" + userListId;
    }

    private Path file() {
        return instance.getDataDirectory().resolve("usermanager").resolve("users.json");
    }

    private Data data() {
        if (data == null) {
            try {
                data = Files.exists(file()) ? MAPPER.readValue(file().toFile(), Data.class) : new Data();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return data;
    }

    private void save() {
        try {
            Path file = file();
            Files.createDirectories(file.getParent());
            Path tmp = file.resolveSibling("users.json.tmp");
            MAPPER.writeValue(tmp.toFile(), data);
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Everything stored, as written to the file. */
    static final class Data {
        public Map<UUID, UserListRecord> userLists = new LinkedHashMap<>();
        public Map<String, UserRecord> users = new LinkedHashMap<>();
    }

    /** A stored user list. */
    record UserListRecord(UUID id, String name) implements IUserList {
    }

    /** A stored user; its claims are those of the user last passed to {@link #updateUser(IUser)}. */
    record UserRecord(UUID id, UUID userListId, String name, List<TokenRecord> tokens, List<ClaimRecord> claims) {
    }

    /** A stored claim of a user from an account service. */
    record ClaimRecord(IAccountServiceType.ServiceType serviceType, String serviceId, Object value) {
    }

    /** An account service a stored claim comes from. */
    record AccountService(IAccountServiceType.ServiceType serviceType, String serviceId) implements IAccountServiceType {
    }

    /** A stored access token. */
    record TokenRecord(String clientId, String passwordSha256, String description) implements IAccessToken {
    }

    /** A user as handed out; its new tokens are stored by {@link #updateUser(IUser)}. */
    private static final class StoredUser implements IUser {
        private final UserRecord record;
        private final IUserList userList;
        private final List<TokenRecord> tokens;

        StoredUser(UserRecord record, IUserList userList) {
            this.record = record;
            this.userList = userList;
            this.tokens = new ArrayList<>(record.tokens());
        }

        @Override
        public UUID id() {
            return record.id();
        }

        @Override
        public String name() {
            return record.name();
        }

        @Override
        public IUserList userList() {
            return userList;
        }

        @Override
        public Map<IAccountServiceType, Object> claims() {
            Map<IAccountServiceType, Object> claims = new LinkedHashMap<>();
            if (record.claims() != null) {
                record.claims().forEach(c -> claims.put(new AccountService(c.serviceType(), c.serviceId()), c.value()));
            }
            return claims;
        }

        @Override
        public synchronized IAccessToken registerAccessToken(String token, String password, String description) {
            TokenRecord added = new TokenRecord(token, sha256(password), description);
            tokens.add(added);
            return added;
        }

        private static String sha256(String password) {
            try {
                return HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8)));
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
