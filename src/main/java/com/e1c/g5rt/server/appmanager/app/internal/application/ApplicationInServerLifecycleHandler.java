/*
 * When the "Applications-Startup" lifecycle group activates, it registers one deferred operation
 * per listed application with the external repository availability manager and then tries to run
 * it at once. The operation creates stop operations only for an application that has a state and
 * is marked externally available; it returns true in that case and false otherwise. When the group
 * deactivates, the current application listing is passed to the shutdown handler.
 */
package com.e1c.g5rt.server.appmanager.app.internal.application;

import com.e1c.chassis.app.lifecycle.api.Activate;
import com.e1c.chassis.app.lifecycle.api.Deactivate;
import com.e1c.chassis.app.lifecycle.api.LifecycleGroup;
import com.e1c.chassis.app.runtime.api.ShutdownRequest;
import com.e1c.g5rt.app.manager.domain.application.read.StatefulApplicationSettings;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationNotFoundException;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationReadApi;
import com.e1c.g5rt.server.appmanager.app.internal.TransactionalOperationsBase;
import com.e1c.g5rt.server.appmanager.repo.external.api.IApplicationExternalRepositoryAvailabilityManager;

import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("AppManager.ApplicationInServerLifecycleHandler")
final class ApplicationInServerLifecycleHandler extends TransactionalOperationsBase {

	private final ApplicationShutdownHandler applicationsController;
	private final ApplicationReadApi applicationSettingsProvider;
	private final IApplicationExternalRepositoryAvailabilityManager externalRepositoryAvailability;

	@Autowired
	ApplicationInServerLifecycleHandler(ApplicationReadApi applicationSettingsProvider,
			ApplicationShutdownHandler applicationsController,
			IApplicationExternalRepositoryAvailabilityManager externalRepositoryAvailability) {
		this.applicationSettingsProvider = applicationSettingsProvider;
		this.applicationsController = applicationsController;
		this.externalRepositoryAvailability = externalRepositoryAvailability;
	}

	@Activate
	@LifecycleGroup("Applications-Startup")
	void registerApplications() {
		// Registers one operation for each application returned by listAnsAndDefaultSettings.
		for (var applicationSettings : applicationSettingsProvider.listAnsAndDefaultSettings()) {
			var appId = applicationSettings.getSettings().applicationId();
			externalRepositoryAvailability.registerOperation(appId, applicationId ->{
				// Settings are read again when the operation runs, so it acts on the state at that
				// moment rather than the snapshot from this loop. A missing application throws
				// ApplicationNotFoundException naming the loop's id.
				var applicationSettingsOptional = applicationSettingsProvider.findStatefulSettings(applicationId);
				var appSettings = applicationSettingsOptional.orElseThrow(
						() -> new ApplicationNotFoundException(appId.serializeToString()));

				// Both conditions are required; a null state or an application that is not
				// externally available leaves the operation reporting false.
				if (appSettings.getState() != null &&  appSettings.getSettings().isExternalAvailable()) {
					applicationsController.createStopOperations(Collections.singletonList(appSettings));
					return true;
				}
				return false;
			});

			// Tries the just-registered operation straight away instead of leaving it only for
			// later runs.
			externalRepositoryAvailability.tryToExecuteOperations(appId, false);
		}
	}

	@Deactivate
	@LifecycleGroup("Applications-Startup")
	void deactivateApplications(ShutdownRequest shutdownRequest) {
		// The listing is taken again at shutdown, so applications added since startup are
		// included.
		List<StatefulApplicationSettings> applicationsAvailabilitySettings = applicationSettingsProvider.listAnsAndDefaultSettings();
		applicationsController.shutdown(shutdownRequest, applicationsAvailabilitySettings);
	}
}
