package com.e1c.g5rt.standin.runtime.server;

import com.e1c.g5rt.appengine.application.server.rapi.AccessControlRapi;
import com.e1c.g5rt.appengine.application.server.rapi.AnalyticsService;
import com.e1c.g5rt.appengine.application.server.rapi.AnalyticsState;
import com.e1c.g5rt.appengine.application.server.rapi.AnsSettingsRapi;
import com.e1c.g5rt.appengine.application.server.rapi.ApplicationStatus;
import com.e1c.g5rt.appengine.application.server.rapi.UserAccessInfo;
import com.e1c.g5rt.appengine.application.server.rapi.EventLogRapi;
import com.e1c.g5rt.appengine.application.server.rapi.entry.ProjectEntry;
import com.e1c.g5rt.appengine.application.server.rapi.entry.ProjectStatus;
import com.e1c.g5rt.bytes.ByteString;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Stand-in: one application's database in the engine, kept as files under the application's own directory:
 * state.json, the installed project in src/, a prepared update in pending/, metadata items in metadata/, view rows in
 * views/ and binary objects in blobs/. It also serves the application's event log settings, analytics and access
 * control and analytics site settings, all held in its state.
 */
final class AppData implements EventLogRapi, AnalyticsService, AccessControlRapi, AnsSettingsRapi {
    /** The data format this engine writes; other formats need conversion or are unsupported. */
    static final long CURRENT_FORMAT = 1;
    static final ObjectMapper JSON = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(JsonGenerator.Feature.AUTO_CLOSE_TARGET, false)
            .configure(JsonParser.Feature.AUTO_CLOSE_SOURCE, false);

    private final Path root;
    private EngineState state;

    AppData(Path root) {
        this.root = root;
    }

    Path dir(String name) {
        return root.resolve(name);
    }

    boolean exists() {
        return Files.isDirectory(root);
    }

    synchronized <T> T read(Function<EngineState, T> reader) {
        return reader.apply(state());
    }

    synchronized void update(Consumer<EngineState> change) {
        change.accept(state());
        try {
            Files.createDirectories(root);
            JSON.writeValue(root.resolve("state.json").toFile(), state);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private EngineState state() {
        if (state == null) {
            Path file = root.resolve("state.json");
            try {
                state = Files.exists(file) ? JSON.readValue(file.toFile(), EngineState.class) : new EngineState();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return state;
    }

    /** Drops all data of the application and starts an empty database of the given format. */
    synchronized void reset(long format, String publicationUri) {
        FileTree.delete(root);
        state = new EngineState();
        update(s -> {
            s.format = format;
            s.publicationUri = publicationUri;
        });
    }

    ApplicationStatus status() {
        long format = read(s -> s.format);
        if (format > CURRENT_FORMAT) {
            return ApplicationStatus.UNSUPPORTED_FORMAT;
        }
        if (format < CURRENT_FORMAT) {
            return ApplicationStatus.NEEDS_CONVERSION;
        }
        return Files.isDirectory(dir("pending")) ? ApplicationStatus.NEEDS_UPDATE : ApplicationStatus.OK;
    }

    ProjectEntry projectEntry() {
        Path src = dir("src");
        try {
            Files.createDirectories(src);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new ProjectFolder(src).entry(FileTree.files(src).isEmpty() ? ProjectStatus.NOT_INSTALLED
                : ProjectStatus.INSTALLED);
    }

    /**
     * Installs a project folder: its files become the sources, each source file becomes a metadata item (id = its
     * path, content = its SHA-256 digest), and the last project info is updated. True when the project changed.
     */
    synchronized boolean install(Path folder) {
        ProjectFolder project = new ProjectFolder(folder);
        boolean changed = !project.hash().equals(projectEntry().getHash());
        FileTree.replaceWithCopy(folder, dir("src"));
        FileTree.delete(dir("metadata"));
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (String rel : FileTree.files(dir("src"))) {
                putMetadata(rel, ByteString.copyFrom(digest.digest(FileTree.read(dir("src").resolve(rel)))));
            }
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        restructure();
        update(s -> {
            s.lastProjectInfo(project.lastProjectInfo());
            s.format = CURRENT_FORMAT;
        });
        return changed;
    }

    List<String> metadataIds() {
        return FileTree.files(dir("metadata")).stream().map(FileTree::decode).sorted().collect(Collectors.toList());
    }

    ByteString metadata(String itemId) {
        return ByteString.copyFrom(FileTree.read(dir("metadata").resolve(FileTree.encode(itemId))));
    }

    void putMetadata(String itemId, ByteString content) {
        FileTree.write(dir("metadata").resolve(FileTree.encode(itemId)), content.toByteArray());
    }

    /** Drops the rows of views that no longer have a metadata item. */
    void restructure() {
        List<String> views = metadataIds().stream().map(FileTree::encode).collect(Collectors.toList());
        for (String file : FileTree.files(dir("views"))) {
            if (!views.contains(file)) {
                FileTree.delete(dir("views").resolve(file));
            }
        }
    }

    @Override
    public String getSettings() {
        return read(s -> s.content.eventLogSettings);
    }

    @Override
    public void saveSettings(String xml, String version) {
        update(s -> {
            s.content.eventLogSettings = xml;
            s.content.eventLogSettingsVersion = version;
        });
    }

    @Override
    public String getSettingsVersion() {
        return read(s -> s.content.eventLogSettingsVersion);
    }

    @Override
    public synchronized String getAnalyticsId() {
        if (read(s -> s.content.analyticsId) == null) {
            update(s -> s.content.analyticsId = UUID.randomUUID().toString());
        }
        return read(s -> s.content.analyticsId);
    }

    @Override
    public void recordAnalyticsMessage(String message) {
        update(s -> s.content.analyticsMessages.add(message));
    }

    @Override
    public void clearAnalyticsMessage(String analyticsId) {
        if (analyticsId.equals(getAnalyticsId())) {
            update(s -> s.content.analyticsMessages.clear());
        }
    }

    @Override
    public String getAnalyticsSummary() {
        return read(s -> String.join("\n", s.content.analyticsMessages));
    }

    @Override
    public void setAnalyticsState(AnalyticsState analyticsState) {
        update(s -> s.content.analyticsState = analyticsState);
    }

    @Override
    public AnalyticsState getAnalyticsState() {
        return read(s -> s.content.analyticsState);
    }

    @Override
    public String getV8Url() {
        return read(s -> s.content.v8Url);
    }

    @Override
    public void setV8Url(String v8Url) {
        update(s -> s.content.v8Url = v8Url);
    }

    @Override
    public UserAccessInfo getUserAccessInfo() {
        return read(s -> s.content.usersWhoHasAccessToSite == null ? UserAccessInfo.EMPTY
                : new UserAccessInfo(s.content.usersWhoHasAccessToSite, s.content.publicSite));
    }

    @Override
    public void setUserAccessInfo(UserAccessInfo userAccessInfo) {
        update(s -> {
            s.content.usersWhoHasAccessToSite = new ArrayList<>(userAccessInfo.getUsersWhoHasAccessToSite());
            s.content.publicSite = userAccessInfo.isPublicSite();
        });
    }

    @Override
    public String getConnectionSettings() {
        return read(s -> s.content.connectionSettings);
    }

    @Override
    public void setConnectionSettings(String connectionSettings) {
        update(s -> s.content.connectionSettings = connectionSettings);
    }

    /** The stand-in keeps no access rights, so there is nothing to recompute. */
    @Override
    public void prepareAccessRecompute() {
    }

    @Override
    public void recomputeAccess() {
    }

    @Override
    public void completeAccessRecompute() {
    }
}
