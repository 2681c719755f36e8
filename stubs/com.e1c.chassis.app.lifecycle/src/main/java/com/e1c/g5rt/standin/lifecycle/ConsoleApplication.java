package com.e1c.g5rt.standin.lifecycle;

import com.e1c.g5rt.app.manager.domain.application.read.ApplicationInfo;
import com.e1c.g5rt.app.manager.domain.database.DatabaseType;
import com.e1c.g5rt.app.manager.domain.userlist.AppUserList;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.server.appmanager.app.embedded.spi.EmbeddedApplication;
import com.e1c.g5rt.server.appmanager.app.embedded.spi.EmbeddedApplicationFactory;
import com.e1c.g5rt.server.appmanager.app.embedded.spi.EmbeddedApplicationListener;
import com.e1c.g5rt.usermanager.api.IUserManagerFacade;

import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Stand-in: the application the server bundles and hands to the application manager, a console
 * whose small project ships as the resource {@code standin/console}. It gets one user list of its
 * own when it is created, and logs what the application manager tells it of its lifecycle.
 */
@Component("StandIn.ConsoleApplication")
public class ConsoleApplication implements EmbeddedApplication, EmbeddedApplicationFactory {

    /** The publication URI of the console. */
    public static final String PUBLICATION_URI = "console";

    private static final Logger LOG = LoggerFactory.getLogger(ConsoleApplication.class);

    private final EmbeddedApplicationListener listener = new EmbeddedApplicationListener() {
        @Override
        public void onApplicationIdAssigned(G5ApplicationId id) {
            LOG.info("Console got the application id {}.", id);
        }

        @Override
        public void onStarted() {
            LOG.info("Console: the embedded applications have started.");
        }

        @Override
        public void onApplicationUpdated(ApplicationInfo applicationInfo) {
            LOG.info("Console updated, now {}.", applicationInfo.getApplicationState().getState());
        }
    };

    @Autowired
    private IUserManagerFacade userManager;

    @Override
    public String getPublicationUri() {
        return PUBLICATION_URI;
    }

    @Override
    public EmbeddedApplicationFactory getFactory() {
        return this;
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public boolean isRequired() {
        return true;
    }

    @Override
    public EmbeddedApplicationListener getLifecycleCallback() {
        return listener;
    }

    @Override
    public String getName() {
        return "Console";
    }

    @Override
    public String getProject() {
        return "Console";
    }

    @Override
    public String getProjectVersion() {
        return "1.0.0";
    }

    @Override
    public DatabaseType getDatabaseType() {
        return DatabaseType.FILE;
    }

    @Override
    public String getSourcePath() {
        return "classpath:standin/console/";
    }

    /** Registers a user list of the console's own, unless lists are given. */
    @Override
    public UserLists createUserLists(G5ApplicationId appId,
            List<UUID> userListIds, UUID defaultUserListId) {
        UUID defaultList = defaultUserListId;
        List<UUID> lists = userListIds;
        if (lists.isEmpty()) {
            defaultList = userManager.userListManager().registerUserList(UUID.randomUUID(), "Console users").id();
            lists = List.of(defaultList);
        }
        UUID chosen = defaultList;
        List<AppUserList> appUserLists = lists.stream()
            .map(id -> AppUserList.newBuilder().withAppId(appId).withUserListId(id).withDefault(id.equals(chosen))
                .createAppUserList())
            .toList();
        return new UserLists(appUserLists, defaultList, lists);
    }
}
