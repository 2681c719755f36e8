package com.e1c.g5rt.appengine.application.server.rapi;

/** Prepares, applies and cancels project updates of one application. */
public interface ApplicationUpdateRapi {
    /** Checks a project folder; throws ApplicationUpdateUserException when it cannot be installed. */
    void validate(String appFolder);

    /** Prepares an update from a project folder, which the caller may then delete; true when the project changes. */
    boolean updateConfiguration(String appFolder);

    void applyDynamicSettings();

    void applyUpdate(boolean dynamic);

    void cancelUpdate();

    boolean isUpdateRequired();

    void finishUpdate();

    boolean hasPendingChanges();

    boolean hasDynamicChanges();

    boolean isRepositoryAvailable();
}
