package com.e1c.g5rt.standin.runtime.server;

import com.e1c.g5rt.appengine.application.server.rapi.AnalyticsState;
import com.e1c.g5rt.appengine.application.server.rapi.reflection.LastProjectInfo;
import com.e1c.g5rt.appengine.core.variant.shared.identity.UserId;
import com.e1c.g5rt.appengine.core.variant.shared.identity.UserInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

/** Stand-in: the engine's persisted state of one application, written as state.json. */
final class EngineState {
    public long format = AppData.CURRENT_FORMAT;
    public String publicationUri;
    public long createdAt = System.currentTimeMillis();
    public List<String> lastProject = new ArrayList<>();
    /** The application's own data, which an archive carries as one view. */
    public Content content = new Content();

    LastProjectInfo lastProjectInfo() {
        String[] v = new String[8];
        for (int i = 0; i < v.length && i < lastProject.size(); i++) {
            v[i] = lastProject.get(i);
        }
        return new LastProjectInfo(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7]);
    }

    void lastProjectInfo(LastProjectInfo p) {
        lastProject = new ArrayList<>();
        for (String s : new String[] {p.getProjectId(), p.getProjectTitle(), p.getProjectDeveloper(),
                p.getProjectVersion(), p.getProjectHash(), p.getCompatibilityMode(), p.getLocalizationLanguages(),
                p.getDefaultLanguage()}) {
            lastProject.add(s);
        }
    }

    /** Users, event log settings, analytics and analytics site settings of an application. */
    static final class Content {
        public List<User> users = new ArrayList<>();
        public String eventLogSettings;
        public String eventLogSettingsVersion;
        public String analyticsId;
        public List<String> analyticsMessages = new ArrayList<>();
        public AnalyticsState analyticsState = AnalyticsState.DISABLED;
        public boolean gcEnabled = true;
        public String v8Url;
        /** Null until user access info is written. */
        public List<String> usersWhoHasAccessToSite;
        public boolean publicSite;
        public String connectionSettings;
    }

    /** One application user. */
    static final class User {
        public UUID first;
        public UUID second;
        public String name;
        public boolean enabled = true;
        public boolean locked;
        public boolean admin;
        public Set<UUID> roles = new TreeSet<>();
        public Map<String, String> attributes = new TreeMap<>();
        public Map<String, String> claims = new TreeMap<>();

        UserId id() {
            return new UserId(first, second);
        }

        UserInfo info() {
            return new UserInfo(id(), name);
        }
    }
}
