package com.e1c.g5rt.standin.runtime.server;

import com.e1c.g5rt.appengine.application.server.rapi.UserOperationHandlerException;
import com.e1c.g5rt.appengine.application.server.rapi.UserRapi;
import com.e1c.g5rt.appengine.core.variant.shared.identity.AuthProvider;
import com.e1c.g5rt.appengine.core.variant.shared.identity.ReconnectUser;
import com.e1c.g5rt.appengine.core.variant.shared.identity.UserId;
import com.e1c.g5rt.appengine.core.variant.shared.identity.UserInfo;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/** Stand-in: the engine's users of one application, kept in its state. */
final class AppUsers implements UserRapi {
    private final AppData app;

    AppUsers(AppData app) {
        this.app = app;
    }

    private static EngineState.User find(EngineState s, UserId id) {
        return s.content.users.stream().filter(u -> u.id().equals(id)).findFirst().orElse(null);
    }

    private void change(UserId id, Consumer<EngineState.User> change) {
        synchronized (app) {
            if (app.read(s -> find(s, id)) == null) {
                throw new UserOperationHandlerException("No user " + id);
            }
            app.update(s -> change.accept(find(s, id)));
        }
    }

    private static Map<String, String> claims(Map<AuthProvider, Object> claims) {
        return claims.entrySet().stream().collect(Collectors.toMap(e -> e.getKey().toString(),
                e -> String.valueOf(e.getValue()), (a, b) -> b, TreeMap::new));
    }

    @Override
    public UserInfo createUser(UserId id, String name, Map<AuthProvider, Object> claims) {
        synchronized (app) {
            if (app.read(s -> find(s, id)) != null) {
                throw new UserOperationHandlerException("User " + id + " already exists");
            }
            EngineState.User user = new EngineState.User();
            user.first = id.getFirst();
            user.second = id.getSecond();
            user.name = name;
            user.claims = claims(claims);
            app.update(s -> s.content.users.add(user));
            return user.info();
        }
    }

    @Override
    public void removeUser(UserId id) {
        synchronized (app) {
            change(id, u -> { });
            app.update(s -> s.content.users.removeIf(u -> u.id().equals(id)));
        }
    }

    @Override
    public void assignRole(UserId id, UUID roleId) {
        change(id, u -> u.roles.add(roleId));
    }

    @Override
    public void reconnectUsers(List<ReconnectUser> users, BiConsumer<ReconnectUser, Throwable> onFail) {
        for (ReconnectUser r : users) {
            try {
                if (getUser(r.getTo()) != null) {
                    throw new UserOperationHandlerException("User " + r.getTo() + " already exists");
                }
                change(r.getFrom(), u -> {
                    u.first = r.getTo().getFirst();
                    u.second = r.getTo().getSecond();
                });
            } catch (RuntimeException e) {
                onFail.accept(r, e);
            }
        }
    }

    @Override
    public void setEnabled(UserId id, boolean enabled) {
        change(id, u -> u.enabled = enabled);
    }

    @Override
    public void setLocked(UserId id, boolean locked) {
        change(id, u -> u.locked = locked);
    }

    @Override
    public void updateClaims(UserId id, Map<AuthProvider, Object> claims) {
        change(id, u -> u.claims = claims(claims));
    }

    @Override
    public List<UserInfo> getUsers() {
        return app.read(s -> s.content.users.stream().map(EngineState.User::info).collect(Collectors.toList()));
    }

    @Override
    public UserInfo getUser(UserId id) {
        return app.read(s -> {
            EngineState.User u = find(s, id);
            return u == null ? null : u.info();
        });
    }

    @Override
    public void setAdmin(UserId id, boolean admin) {
        change(id, u -> u.admin = admin);
    }

    @Override
    public void setAttributes(UserId id, Map<String, String> attributes) {
        change(id, u -> u.attributes = new TreeMap<>(attributes));
    }

    /** The stand-in keeps no sessions, so there is nothing to disconnect. */
    @Override
    public void disconnect(UserId id) {
    }
}
