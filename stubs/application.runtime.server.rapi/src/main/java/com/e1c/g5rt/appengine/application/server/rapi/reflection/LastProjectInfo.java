package com.e1c.g5rt.appengine.application.server.rapi.reflection;

/** The project last installed into an application; any value may be null. */
public final class LastProjectInfo {
    private final String projectId;
    private final String projectTitle;
    private final String projectDeveloper;
    private final String projectVersion;
    private final String projectHash;
    private final String compatibilityMode;
    private final String localizationLanguages;
    private final String defaultLanguage;

    public LastProjectInfo(String projectId, String projectTitle, String projectDeveloper, String projectVersion,
            String projectHash, String compatibilityMode, String localizationLanguages, String defaultLanguage) {
        this.projectId = projectId;
        this.projectTitle = projectTitle;
        this.projectDeveloper = projectDeveloper;
        this.projectVersion = projectVersion;
        this.projectHash = projectHash;
        this.compatibilityMode = compatibilityMode;
        this.localizationLanguages = localizationLanguages;
        this.defaultLanguage = defaultLanguage;
    }

    public String getProjectId() {
        return projectId;
    }

    public String getProjectTitle() {
        return projectTitle;
    }

    public String getProjectDeveloper() {
        return projectDeveloper;
    }

    public String getProjectVersion() {
        return projectVersion;
    }

    public String getProjectHash() {
        return projectHash;
    }

    public String getCompatibilityMode() {
        return compatibilityMode;
    }

    public String getLocalizationLanguages() {
        return localizationLanguages;
    }

    public String getDefaultLanguage() {
        return defaultLanguage;
    }
}
