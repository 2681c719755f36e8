package com.e1c.g5rt.appengine.application.server.rapi.entry;

/** Describes an installed project or a project folder; equal hashes mean equal project content. */
public final class ProjectEntry {
    private final String name;
    private final String vendor;
    private final String version;
    private final String description;
    private final String copyright;
    private final ProjectStatus status;
    private final String created;
    private final String updated;
    private final String hash;

    public ProjectEntry(String name, String vendor, String version, String description, String copyright,
            ProjectStatus status, String created, String updated, String hash) {
        this.name = name;
        this.vendor = vendor;
        this.version = version;
        this.description = description;
        this.copyright = copyright;
        this.status = status;
        this.created = created;
        this.updated = updated;
        this.hash = hash;
    }

    public String getName() {
        return name;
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

    public String getCopyright() {
        return copyright;
    }

    public ProjectStatus getStatus() {
        return status;
    }

    public String getCreated() {
        return created;
    }

    public String getUpdated() {
        return updated;
    }

    public String getHash() {
        return hash;
    }
}
