package com.e1c.g5rt.standin.runtime.server;

import com.e1c.g5rt.appengine.application.server.rapi.ApplicationRuntime;
import com.e1c.g5rt.appengine.application.server.rapi.ApplicationStatus;
import com.e1c.g5rt.appengine.application.server.rapi.ApplicationUpdateRapi;
import com.e1c.g5rt.appengine.core.runtime.rapi.ApplicationUpdateUserException;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stand-in: the engine's runtime of one application. An update is prepared by copying the project folder to
 * pending/, applied by installing it, and cancelled or finished by dropping pending/.
 */
final class AppRuntime implements ApplicationRuntime, ApplicationUpdateRapi {
    private final AppData app;
    private String configurationPath;

    AppRuntime(AppData app) {
        this.app = app;
    }

    private Path pending() {
        return app.dir("pending");
    }

    @Override
    public void setConfigurationPath(String path) {
        this.configurationPath = path;
    }

    /** The stand-in always applies a whole project, so the dynamic flag changes nothing. */
    @Override
    public void setDynamicUpdate(boolean dynamic) {
    }

    @Override
    public boolean updateConfiguration() {
        if (configurationPath == null) {
            throw new ApplicationUpdateUserException("No project folder is set");
        }
        return app.install(Path.of(configurationPath));
    }

    @Override
    public ApplicationStatus getStatus() {
        return app.status();
    }

    @Override
    public ApplicationUpdateRapi getUpdateRapi() {
        return this;
    }

    @Override
    public void validate(String appFolder) {
        new ProjectFolder(Path.of(appFolder)).hash();
    }

    @Override
    public boolean updateConfiguration(String appFolder) {
        ProjectFolder project = new ProjectFolder(Path.of(appFolder));
        FileTree.replaceWithCopy(Path.of(appFolder), pending());
        return !project.hash().equals(app.projectEntry().getHash());
    }

    /** Settings take effect at once in the stand-in. */
    @Override
    public void applyDynamicSettings() {
    }

    @Override
    public void applyUpdate(boolean dynamic) {
        if (Files.isDirectory(pending())) {
            app.install(pending());
            FileTree.delete(pending());
        }
    }

    @Override
    public void cancelUpdate() {
        FileTree.delete(pending());
    }

    @Override
    public boolean isUpdateRequired() {
        return hasPendingChanges();
    }

    @Override
    public void finishUpdate() {
        cancelUpdate();
    }

    @Override
    public boolean hasPendingChanges() {
        return Files.isDirectory(pending());
    }

    @Override
    public boolean hasDynamicChanges() {
        return hasPendingChanges();
    }

    @Override
    public boolean isRepositoryAvailable() {
        return true;
    }
}
