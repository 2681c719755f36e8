package com.e1c.g5rt.standin.runtime.server;

import com.e1c.g5rt.appengine.application.server.rapi.entry.ProjectEntry;
import com.e1c.g5rt.appengine.application.server.rapi.entry.ProjectInfoEntry;
import com.e1c.g5rt.appengine.application.server.rapi.entry.ProjectKind;
import com.e1c.g5rt.appengine.application.server.rapi.entry.ProjectStatus;
import com.e1c.g5rt.appengine.application.server.rapi.reflection.LastProjectInfo;
import com.e1c.g5rt.appengine.core.runtime.rapi.ApplicationUpdateUserException;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Map;

/**
 * Stand-in: a project folder as the engine reads it: any files, plus an optional {@value #DESCRIPTOR} holding the
 * string properties name, synonym, vendor, version, description, copyright, kind (APPLICATION or LIBRARY),
 * platformVersion, language, created and updated. The hash covers every file's path and content.
 */
final class ProjectFolder {
    static final String DESCRIPTOR = "project.json";

    private final Path dir;
    private final Map<String, String> props;

    ProjectFolder(Path dir) {
        if (!Files.isDirectory(dir)) {
            throw new ApplicationUpdateUserException("Project folder not found: " + dir);
        }
        this.dir = dir;
        Path descriptor = dir.resolve(DESCRIPTOR);
        try {
            this.props = Files.isRegularFile(descriptor)
                    ? AppData.JSON.readValue(descriptor.toFile(), new TypeReference<Map<String, String>>() { })
                    : Map.of();
        } catch (IOException e) {
            throw new ApplicationUpdateUserException("Cannot read " + descriptor + ": " + e.getMessage(), e);
        }
    }

    String get(String key) {
        return props.getOrDefault(key, "");
    }

    String hash() {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (String rel : FileTree.files(dir)) {
                digest.update(rel.getBytes(StandardCharsets.UTF_8));
                digest.update((byte) 0);
                digest.update(FileTree.read(dir.resolve(rel)));
                digest.update((byte) 0);
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    ProjectEntry entry(ProjectStatus status) {
        return new ProjectEntry(get("name"), get("vendor"), get("version"), get("description"), get("copyright"),
                status, get("created"), get("updated"), hash());
    }

    ProjectInfoEntry info() {
        ProjectKind kind = "LIBRARY".equalsIgnoreCase(get("kind")) ? ProjectKind.LIBRARY : ProjectKind.APPLICATION;
        return new ProjectInfoEntry(get("name"), get("synonym"), get("vendor"), get("version"), get("description"),
                kind, get("platformVersion"), get("language"));
    }

    LastProjectInfo lastProjectInfo() {
        return new LastProjectInfo(props.get("name"), props.get("synonym"), props.get("vendor"), props.get("version"),
                hash(), null, props.get("language"), props.get("language"));
    }
}
