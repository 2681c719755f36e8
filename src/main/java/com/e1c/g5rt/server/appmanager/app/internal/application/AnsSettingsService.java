package com.e1c.g5rt.server.appmanager.app.internal.application;

import com.e1c.chassis.app.instance.api.IInstance;
import com.e1c.g5rt.appengine.application.server.rapi.UserAccessInfo;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Keeps the settings an analytics application is given apart from its application settings: the
 * v8 URL, the users with access to its site and its connection settings, one JSON file per
 * application under the instance data directory.
 */
@Component("AppManager.AnsSettingsService")
class AnsSettingsService {

    private static final String V8_URL = "v8Url";
    private static final String USERS = "usersWhoHasAccessToSite";
    private static final String PUBLIC_SITE = "publicSite";
    private static final String CONNECTION_SETTINGS = "connectionSettings";

    private final ObjectMapper mapper = new ObjectMapper();

    private final Path directory;

    @Autowired
    AnsSettingsService(IInstance instance) {
        this.directory = instance.getDataDirectory().resolve("ans-settings");
    }

    String readV8Url(G5ApplicationId id) {
        return (String) read(id).get(V8_URL);
    }

    void writeV8Url(G5ApplicationId id, String v8Url) {
        write(id, V8_URL, v8Url);
    }

    /** @return what was written, or {@link UserAccessInfo#EMPTY} when nothing was */
    @SuppressWarnings("unchecked")
    UserAccessInfo readUserAccessInfo(G5ApplicationId id) {
        Map<String, Object> values = read(id);
        if (!values.containsKey(USERS)) {
            return UserAccessInfo.EMPTY;
        }
        return new UserAccessInfo((List<String>) values.get(USERS), Boolean.TRUE.equals(values.get(PUBLIC_SITE)));
    }

    void writeUserAccessInfo(G5ApplicationId id, UserAccessInfo info) {
        write(id, USERS, info.getUsersWhoHasAccessToSite());
        write(id, PUBLIC_SITE, info.isPublicSite());
    }

    String readConnectionSettings(G5ApplicationId id) {
        return (String) read(id).get(CONNECTION_SETTINGS);
    }

    void writeConnectionSettings(G5ApplicationId id, String connectionSettings) {
        write(id, CONNECTION_SETTINGS, connectionSettings);
    }

    @SuppressWarnings("unchecked")
    private synchronized Map<String, Object> read(G5ApplicationId id) {
        Path file = fileOf(id);
        try {
            return Files.exists(file) ? mapper.readValue(file.toFile(), Map.class) : new HashMap<>();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private synchronized void write(G5ApplicationId id, String key, Object value) {
        Map<String, Object> values = read(id);
        values.put(key, value);
        try {
            Files.createDirectories(directory);
            mapper.writeValue(fileOf(id).toFile(), values);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Path fileOf(G5ApplicationId id) {
        return directory.resolve(id.serializeToString() + ".json");
    }
}
