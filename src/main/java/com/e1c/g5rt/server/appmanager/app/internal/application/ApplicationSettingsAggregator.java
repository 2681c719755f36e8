/*
 * Assembles one application's settings and lifecycle state from three sources: the
 * initialization-process record, the instance settings record and the external settings
 * repository. findStatefulSettings reads the first two together in one transaction, then picks a
 * path by process kind: a new application is completed from its create context, while registered
 * and plain ones are read from the external repository. When the external read yields no state,
 * both records are read again. A record gone by then means the application was removed
 * concurrently and gives an empty result; otherwise ApplicationSettingsInconsistencyException is
 * thrown. The list methods enumerate instance records and resolve each one through these finders.
 */
package com.e1c.g5rt.server.appmanager.app.internal.application;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.chassis.gears.base.GearsPreconditions;
import com.e1c.g5rt.app.manager.domain.application.ApplicationInitializationProcess;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSettings;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSettings.ApplicationSettingsBuilder;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSettings.ApplicationType;
import com.e1c.g5rt.app.manager.domain.application.read.StatefulApplicationSettings;
import com.e1c.g5rt.app.manager.domain.application.read.StatefulApplicationSettings.StatefulApplicationSettingsBuilder;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.server.appmanager.app.api.ApplicationSettingsProvider;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationSettingsInconsistencyException;
import com.e1c.g5rt.server.appmanager.app.internal.TransactionalOperationsBase;
import com.e1c.g5rt.server.appmanager.repo.external.api.IApplicationExternalSettingsRepository;
import com.e1c.g5rt.server.appmanager.repo.instance.application.IApplicationInitializationProcessRepository;
import com.e1c.g5rt.server.appmanager.repo.instance.application.IApplicationInstanceSettingsRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository("AppManager.ApplicationSettingsAggregator")
public class ApplicationSettingsAggregator extends TransactionalOperationsBase implements ApplicationSettingsProvider {
    private final IApplicationInitializationProcessRepository initializationProcessRepository;
    private final IApplicationInstanceSettingsRepository instanceSettingsRepository;
    private final IApplicationExternalSettingsRepository externalSettingsRepository;

    @Autowired
    public ApplicationSettingsAggregator(IApplicationInitializationProcessRepository initializationProcessRepository,
                                         IApplicationInstanceSettingsRepository instanceSettingsRepository,
                                         IApplicationExternalSettingsRepository externalSettingsRepository) {
        this.initializationProcessRepository = initializationProcessRepository;
        this.instanceSettingsRepository = instanceSettingsRepository;
        this.externalSettingsRepository = externalSettingsRepository;
    }


    @Override
    @Nonnull
    public Optional<ApplicationSettings> findSettings(@Nonnull G5ApplicationId applicationId) {
        // Drops the state; every check and exception of findStatefulSettings still applies.
        return findStatefulSettings(applicationId).map(StatefulApplicationSettings::getSettings);
    }

    @Override
    @Nonnull
    public Optional<StatefulApplicationSettings> findStatefulSettings(@Nonnull G5ApplicationId applicationId) {
        if (applicationId == null) {
            throw new IllegalArgumentException("applicationId can't be null.");
        }
        // Both local records are read in one transaction so the pair is a consistent snapshot; the
        // external repository is consulted later, outside it.
        var aipAndSettings = transactionOperations.execute(status -> {
            var initProcess = initializationProcessRepository.find(applicationId);
            var builder = instanceSettingsRepository.read(applicationId);
            return new ProcessAndSettings(initProcess.orElse(null), builder.orElse(null));
        });

        // A new application is built without the external repository. Settings and permissions
        // come from the create context, and state and error message from the process, so its
        // instance record must already exist.
        if (aipAndSettings.process != null && aipAndSettings.process.isNew()) {
            if (aipAndSettings.settings == null) {
                throw new ApplicationSettingsInconsistencyException("InitializationProcessRepository contains a record"
                        + " about application " + applicationId
                        + " but InstanceSettingsRepository does not.");
            }

            aipAndSettings.process.getCreateContext().populateNewExternalSettings(aipAndSettings.settings);
            aipAndSettings.settings.setPermissions(aipAndSettings.process.getCreateContext().getPermissions());

            return Optional.of(StatefulApplicationSettings.builder()
                    .setSettingsBuilder(aipAndSettings.settings)
                    .setStateType(aipAndSettings.process.getApplicationStateType())
                    .setErrorMessage(aipAndSettings.process.getErrorMessage())
                    .build());
        }

        // For a registration, the external repository is read first; when it returns a state, the
        // register context fills in its part and the process's state replaces the external one.
        if (aipAndSettings.process != null && aipAndSettings.process.isRegister()) {
            if (aipAndSettings.settings == null) {
                return Optional.empty();
            }

            StatefulApplicationSettingsBuilder statefulSettingsBuilder = new StatefulApplicationSettingsBuilder();
            statefulSettingsBuilder.setSettingsBuilder(aipAndSettings.settings);
            // Fills the stateful builder in place; a null state type afterwards is treated as the
            // application not being known externally.
            externalSettingsRepository.read(statefulSettingsBuilder);

            if (statefulSettingsBuilder.getStateType() != null) {
                aipAndSettings.process.getRegisterContext()
                        .populateRegisterExternalSettings(statefulSettingsBuilder.getSettingsBuilder(),
                                aipAndSettings.process);
                statefulSettingsBuilder.setStateType(aipAndSettings.process.getApplicationStateType());
                return Optional.of(statefulSettingsBuilder.build());
            }

            // No external state: both records are re-read. An empty instance record now means the
            // application was removed concurrently; otherwise the stores disagree and an exception
            // is thrown.
            aipAndSettings = transactionOperations.execute(status -> {
                var initProcess = initializationProcessRepository.find(applicationId);
                var builder = instanceSettingsRepository.read(applicationId);
                return new ProcessAndSettings(initProcess.orElse(null), builder.orElse(null));
            });
            if (aipAndSettings.settings == null) {
                return Optional.empty();
            } else {
                throw new ApplicationSettingsInconsistencyException("InitializationProcessRepository contains a record"
                        + " about application " + applicationId
                        + " but InstanceSettingsRepository does not.");
            }
        }

        // Unknown to both local stores.
        if (aipAndSettings.process == null && aipAndSettings.settings == null) {
            return Optional.empty();
        }

        // Reached when the process record is absent or of a kind other than new or register, so
        // the external repository must supply the state.
        if (aipAndSettings.settings != null) {
            StatefulApplicationSettingsBuilder statefulSettingsBuilder = new StatefulApplicationSettingsBuilder();
            statefulSettingsBuilder.setSettingsBuilder(aipAndSettings.settings);
            externalSettingsRepository.read(statefulSettingsBuilder);

            if (statefulSettingsBuilder.getStateType() != null) {
                return Optional.of(statefulSettingsBuilder.build());
            }

            // Same re-read as in the register path, to tell a concurrent removal from an
            // inconsistency.
            aipAndSettings = transactionOperations.execute(status -> {
                var initProcess = initializationProcessRepository.find(applicationId);
                var builder = instanceSettingsRepository.read(applicationId);
                return new ProcessAndSettings(initProcess.orElse(null), builder.orElse(null));
            });

            GearsPreconditions.checkState(aipAndSettings != null, "aipAndSettings must be not null");
            if (aipAndSettings.settings == null) {
                return Optional.empty();
            } else if (!statefulSettingsBuilder.getSettingsBuilder().isExternalAvailable()) {
                return Optional.of(statefulSettingsBuilder.build());
            } else {
                throw new ApplicationSettingsInconsistencyException("InstanceSettingsRepository contains a record"
                        + " about application" + applicationId
                        + " but InitializationProcessRepository does not.");
            }
        }

        // Only a process record of another kind, with no instance record, reaches this point.
        throw new UnsupportedOperationException("Developer error: unexpected situation.");
    }

    @Nonnull
    public List<ApplicationSettings> listSettings(@Nonnull ApplicationType... applicationTypes) {
        // Listing runs in its own transaction and each entry is resolved by findSettings in a
        // separate one, so ids deleted in between are skipped silently; the order follows the
        // repository listing.
        final var builders = transactionOperations.execute(status -> instanceSettingsRepository.list(applicationTypes));
        GearsPreconditions.checkState(builders != null, "builders must be not null");

        List<ApplicationSettings> result = new ArrayList<>(builders.size());
        for (var builder : builders) {
            findSettings(builder.getApplicationId()).ifPresent(result::add);
        }
        return result;
    }

    @Nonnull
    public List<StatefulApplicationSettings> listStatefulSettings(@Nonnull ApplicationType... applicationTypes) {
        // Same enumeration as listSettings, but keeps the state and error message.
        final var builders = transactionOperations.execute(status -> instanceSettingsRepository.list(applicationTypes));
        GearsPreconditions.checkState(builders != null, "builders must be not null");

        List<StatefulApplicationSettings> result = new ArrayList<>(builders.size());
        for (var builder : builders) {
            findStatefulSettings(builder.getApplicationId()).ifPresent(result::add);
        }
        return result;
    }

    /**
     * Snapshot of the two local records for one application; either one is null when its store has
     * no record.
     */
    private static class ProcessAndSettings {
        @Nullable
        private final ApplicationInitializationProcess process;
        @Nullable
        private final ApplicationSettingsBuilder<?> settings;

        ProcessAndSettings(@Nullable ApplicationInitializationProcess process,
                           @Nullable ApplicationSettingsBuilder<?> settings) {
            this.process = process;
            this.settings = settings;
        }
    }
}
