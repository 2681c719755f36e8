/*
 * When the "InfrastructureComponents-Init" group activates, it registers, for each application in
 * the instance settings repository, an operation with the availability manager that removes a
 * leftover initialization process record. A record is deleted only when the external state holds a
 * non-null state and the process is neither a register process nor a restore-from-safepoint or
 * import action. The operation returns false only when an external state exists but its state is
 * null; every other path returns true. Unlike the lifecycle handler, this class does not call
 * tryToExecuteOperations itself.
 */
package com.e1c.g5rt.server.appmanager.app.internal.application;

import com.e1c.chassis.app.lifecycle.api.Activate;
import com.e1c.chassis.app.lifecycle.api.LifecycleGroup;
import com.e1c.g5rt.app.manager.domain.application.ApplicationInitializationActionType;
import com.e1c.g5rt.server.appmanager.repo.external.api.IApplicationExternalRepositoryAvailabilityManager;
import com.e1c.g5rt.server.appmanager.repo.external.api.IApplicationExternalSettingsRepository;
import com.e1c.g5rt.server.appmanager.repo.external.api.IApplicationExternalStateRepository;
import com.e1c.g5rt.server.appmanager.repo.instance.application.IApplicationInitializationProcessRepository;
import com.e1c.g5rt.server.appmanager.repo.instance.application.IApplicationInstanceSettingsRepository;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("AppManager.ApplicationInitializationProcessCleaner")
public class ApplicationInitializationProcessCleaner {
	private static final Logger logger = LoggerFactory.getLogger(ApplicationInitializationProcessCleaner.class);

	@Autowired
	private IApplicationInitializationProcessRepository initializationProcessRepository;

	@Autowired
	private IApplicationInstanceSettingsRepository instanceSettingsRepository;

	@Autowired
	private IApplicationExternalSettingsRepository externalSettingsRepository;

	@Autowired
	private IApplicationExternalStateRepository externalStateRepository;

	@Autowired
	private IApplicationExternalRepositoryAvailabilityManager externalRepositoryAvailability;

	@Autowired
	private InitializationProcessHelper initializationProcessHelper;

	@Activate
	@LifecycleGroup("InfrastructureComponents-Init")
	void cleanStaleInitializationProcesses() {

		var listInstanceApplications = instanceSettingsRepository.list();
		for (var instanceApplication : listInstanceApplications) {
			var appId = instanceApplication.getApplicationId();
			// The operation uses the appId captured from the loop, not the applicationId parameter
			// it receives.
			externalRepositoryAvailability.registerOperation(appId, applicationId ->{

				var maybeProcess = initializationProcessRepository.find(appId);
				// No recorded process means there is nothing to clean, which is reported as done.
				if (maybeProcess.isEmpty()) {
					return true;
				}

				// Without an external state record, the operation also reports done and keeps any
				// process record.
				var maybeState = externalStateRepository.readState(instanceApplication.getApplicationId());
				if (maybeState.isEmpty()) {
					return true;
				}

				// A non-null state ends with true whether or not a record is deleted; a null state
				// falls through to false.
				if (maybeState.get().getStateThatMayBeUnavailable() != null) {

					var isNotRegister = !maybeProcess.get().isRegister();
					// Example: a non-register process with action IMPORT is kept, while a
					// non-register process with any action other than IMPORT or
					// RESTORE_FROM_SAFEPOINT is deleted.
					var isNotRestoreOrImport = !(maybeProcess.get().getInitializationActionType() == ApplicationInitializationActionType.RESTORE_FROM_SAFEPOINT ||
							maybeProcess.get().getInitializationActionType() == ApplicationInitializationActionType.IMPORT);
					if (isNotRegister && isNotRestoreOrImport) {
						initializationProcessRepository.delete(appId);
						logger.info("Initialization process for the initialized application {} was found and deleted.", appId);
					}
					return true;
				}

				return false;
			});
		}

	}
}
