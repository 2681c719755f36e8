/*
 * Manages the on-disk database directory of applications whose database type is FILE, during
 * initialization and deletion. Initialization only checks, in its precondition step, that the
 * directory named by the connection string is empty. Deletion declares dependencies on the
 * database-ready, event log service and applied web app components, then removes that directory.
 * Settings are read inside a transaction through the inherited transactionOperations: from the
 * settings provider during initialization and from the instance settings repository during
 * deletion. A missing application becomes ApplicationNotFoundException, which each action turns
 * into an observer failure; non-file databases are reported as needing no action.
 */
package com.e1c.g5rt.server.appmanager.app.internal.application.lifecycle;

import com.e1c.annotations.Nonnull;
import com.e1c.g5rt.app.manager.domain.application.ApplicationDatabaseSettings;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSettings;
import com.e1c.g5rt.app.manager.domain.database.DatabaseType;
import com.e1c.g5rt.app.manager.lifecycle.spi.IAppLifecycleActionObserver;
import com.e1c.g5rt.app.manager.lifecycle.spi.IAppLifecycleActionPreconditionsObserver;
import com.e1c.g5rt.app.manager.lifecycle.spi.IAppLifecycleActionProvider;
import com.e1c.g5rt.app.manager.lifecycle.spi.LifecycleActionException;
import com.e1c.g5rt.app.manager.lifecycle.spi.LifecycleComponent;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationNotFoundException;
import com.e1c.g5rt.server.appmanager.app.api.ApplicationSettingsProvider;
import com.e1c.g5rt.server.appmanager.app.internal.IMessageList;
import com.e1c.g5rt.server.appmanager.app.internal.TransactionalOperationsBase;
import com.e1c.g5rt.server.appmanager.app.internal.application.ApplicationFilesService;
import com.e1c.g5rt.server.appmanager.repo.instance.application.IApplicationInstanceSettingsRepository;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collection;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("AppManager.DatabaseFilesProvider")
public class DatabaseFilesActionProvider extends TransactionalOperationsBase implements IAppLifecycleActionProvider {

    /**
     * Performs the emptiness check and the deletion of FILE database directories.
     */
    @Autowired
    private ApplicationFilesService databaseDirectoryManager;
    /**
     * Source of full application settings, used only by the initialization check.
     */
    @Autowired
    private ApplicationSettingsProvider settingsProvider;
    /**
     * Source of stored instance settings, used by the delete precondition check and by perform.
     */
    @Autowired
    private IApplicationInstanceSettingsRepository settingsRepository;

    @Override
    @Nonnull
    public IInitializationAction initialize() {
        return new IInitializationAction() {
            @Override
            public void checkPreconditions(
                    G5ApplicationId applicationId,
                    IAppLifecycleActionPreconditionsObserver observer
            ) {
                try {
                    // For a FILE database, the connection string is treated as the path of the
                    // database directory.
                    var applicationSettings = findApplicationSettings(applicationId);
                    ApplicationDatabaseSettings databaseSettings = applicationSettings.database();
                    // Non-file databases have no directory handled here, so initialization has
                    // nothing to check for them.
                    if (databaseSettings.databaseType() != DatabaseType.FILE) {
                        observer.noActionNecessary();
                    } else {
                        String databaseDirPath = databaseSettings.connectionString();
                        // Only an empty directory passes; a directory that already holds files
                        // fails the precondition, and the message names its path.
                        if (databaseDirectoryManager.isDatabaseDirectoryEmpty(databaseDirPath)) {
                            observer.preconditionsMet();
                        } else {
                            observer.preconditionsFailed(new LifecycleActionException(
                                    () -> IMessageList.Messages.databaseDirNotEmpty(databaseDirPath, applicationId)
                            ));
                        }
                    }
                } catch (UncheckedIOException e) {
                    // An I/O problem while inspecting the directory arrives as
                    // UncheckedIOException and is reported as a failed check, kept separate from
                    // the non-empty case.
                    observer.failed(new LifecycleActionException(
                            () -> IMessageList.Messages.failedToCheckDatabaseDir(applicationId), e)
                    );
                } catch (ApplicationNotFoundException e) {
                    // A missing application is reported with the delete-files failure message, the
                    // same message the delete action uses.
                    observer.failed(new LifecycleActionException(
                            () -> IMessageList.Messages.deleteDatabaseFilesFailed(applicationId), e)
                    );
                }
            }
        };
    }

    @Override
    @Nonnull
    public IDeleteAction delete() {
        return new IDeleteAction() {
            @Nonnull
            @Override
            public Collection<LifecycleComponent> getDependencies() {
                // The three components this delete action declares as dependencies; the returned
                // set is unmodifiable.
                return Set.of(
                        LifecycleComponent.DATABASE_READY,
                        LifecycleComponent.EVENT_LOG_SERVICE,
                        LifecycleComponent.APPLIED_WEB_APP
                );
            }

            @Override
            public void checkPreconditions(
                    G5ApplicationId applicationId,
                    IAppLifecycleActionPreconditionsObserver observer
            ) {
                try {
                    var databaseSettings = findDatabaseSettings(applicationId);
                    // The inverse of the initialization branch: FILE databases have a directory to
                    // delete, and all other types need nothing.
                    if (databaseSettings.databaseType() == DatabaseType.FILE) {
                        observer.preconditionsMet();
                    } else {
                        observer.noActionNecessary();
                    }
                } catch (ApplicationNotFoundException e) {
                    observer.failed(new LifecycleActionException(
                            () -> IMessageList.Messages.deleteDatabaseFilesFailed(applicationId), e)
                    );
                }
            }

            @Override
            public void perform(
                    G5ApplicationId applicationId,
                    IAppLifecycleActionObserver observer
            ) {
                try {
                    // Settings are read again at perform time, so the database type is
                    // re-evaluated rather than carried over from the precondition check.
                    ApplicationDatabaseSettings databaseSettings = findDatabaseSettings(applicationId);
                    if (databaseSettings.databaseType() != DatabaseType.FILE) {
                        observer.noActionNecessary();
                        return;
                    }

                    // Only the connection string is passed. Deletion errors surface as IOException
                    // and are reported as failures, without calling completed.
                    databaseDirectoryManager.deleteDatabaseDirectory(databaseSettings.connectionString());
                    observer.completed();
                } catch (ApplicationNotFoundException | IOException e) {
                    // Both a missing application and an I/O error produce the same delete-files
                    // failure message; the cause tells them apart.
                    observer.failed(new LifecycleActionException(
                            () -> IMessageList.Messages.deleteDatabaseFilesFailed(applicationId), e)
                    );
                }
            }
        };
    }

    private ApplicationSettings findApplicationSettings(G5ApplicationId applicationId) {
        // The lookup runs in the execute callback. The ApplicationNotFoundException from
        // orElseThrow is raised inside it and reaches the callers' catch blocks through execute.
        return transactionOperations.execute(status -> settingsProvider
                .findSettings(applicationId)
                .orElseThrow(() -> new ApplicationNotFoundException(applicationId.toString()))
        );
    }

    private ApplicationDatabaseSettings findDatabaseSettings(G5ApplicationId applicationId) {
        // Reads the stored instance settings rather than the provider used by initialization, and
        // keeps only the database part through the builder's getDatabase. An absent record gives
        // ApplicationNotFoundException.
        return transactionOperations.execute(status -> settingsRepository
                .read(applicationId)
                .map(ApplicationSettings.ApplicationSettingsBuilder::getDatabase)
                .orElseThrow(() -> new ApplicationNotFoundException(applicationId.toString()))
        );
    }
}
