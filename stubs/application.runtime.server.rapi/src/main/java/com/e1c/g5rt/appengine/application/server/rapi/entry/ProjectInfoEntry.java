package com.e1c.g5rt.appengine.application.server.rapi.entry;

/** Project information read from a project folder. */
public final class ProjectInfoEntry {
    private final String name;
    private final String synonym;
    private final String vendor;
    private final String version;
    private final String description;
    private final ProjectKind kind;
    private final String platformVersion;
    private final String language;

    public ProjectInfoEntry(String name, String synonym, String vendor, String version, String description,
            ProjectKind kind, String platformVersion, String language) {
        this.name = name;
        this.synonym = synonym;
        this.vendor = vendor;
        this.version = version;
        this.description = description;
        this.kind = kind;
        this.platformVersion = platformVersion;
        this.language = language;
    }

    public String getName() {
        return name;
    }

    public String getSynonym() {
        return synonym;
    }

    public String getVendor() {
        return vendor;
    }

    public String getVersion() {
        return version;
    }

    public String getDescription() {
        return description;
    }

    public ProjectKind getKind() {
        return kind;
    }

    public String getPlatformVersion() {
        return platformVersion;
    }

    public String getLanguage() {
        return language;
    }
}
