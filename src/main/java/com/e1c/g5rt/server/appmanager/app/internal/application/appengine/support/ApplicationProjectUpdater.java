/*
 * Runs update operations against an application's runtime. Each public method fetches the
 * runtime's update rapi through AppengineCaller.callWithRuntime with
 * ApplicationRuntime::getUpdateRapi, calls one operation on it, and turns the runtime's exceptions
 * into the app manager's exception types. The catch blocks go from specific to general, so
 * ApplicationUpdateUserException always becomes ApplicationUpdateException with the runtime's
 * localized message, and anything not caught earlier becomes an internal or initialization
 * exception with a message from IMessageList. The class keeps no state between calls apart from
 * the injected caller, so no call order is enforced here.
 */
package com.e1c.g5rt.server.appmanager.app.internal.application.appengine.support;

import com.e1c.g5rt.app.manager.domain.application.ApplicationSettings;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSourcePersistent;
import com.e1c.g5rt.appengine.application.server.rapi.ApplicationRuntime;
import com.e1c.g5rt.appengine.application.server.rapi.ApplicationUpdateRapi;
import com.e1c.g5rt.appengine.core.runtime.rapi.ApplicationUpdateInternalException;
import com.e1c.g5rt.appengine.core.runtime.rapi.ApplicationUpdateUserException;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.datalayer.database.DatabaseConnectionException;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationInitializationException;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationInternalException;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationUpdateException;
import com.e1c.g5rt.server.appmanager.app.internal.IMessageList;
import com.e1c.g5rt.server.appmanager.repo.external.api.ApplicationExternalRepositoryUnavailableException;
import com.e1c.g5rt.utils.common.io.FileUtils;

import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("AppManager.ApplicationProjectUpdater")
public class ApplicationProjectUpdater {
	private final static Logger log = LoggerFactory.getLogger(ApplicationProjectUpdater.class);

	/**
	 * The only collaborator. Every method asks it for a fresh update rapi per call, and nothing
	 * here keeps a rapi between calls.
	 */
	@Autowired
	private AppengineCaller runtimeProvider;

	/**
	 * Validates the application folder at the persistent source's path. User errors keep the
	 * runtime's text. Every other failure, including database ones, becomes
	 * ApplicationInitializationException. Unlike updateConfiguration, this method leaves the
	 * folder in place.
	 */
	public void validateApplication(ApplicationSettings settings, ApplicationSourcePersistent persistent) {
		final Path appFolder = persistent.getPath();
		try {
			// A null path fails inside the try on appFolder.toString(), so it also surfaces as
			// ApplicationInitializationException.
			runtimeProvider.callWithRuntime(settings.applicationId(), ApplicationRuntime::getUpdateRapi)
					.validate(appFolder.toString());
		} catch (ApplicationUpdateUserException e) {
			// The runtime exception's localized message is used as the message source, so the user
			// sees the runtime's own wording.
			throw new ApplicationUpdateException(e::getLocalizedMessage, e);
		} catch (Exception e) {
			throw new ApplicationInitializationException(() -> IMessageList.Messages.cannotValidateApplication(settings.applicationId()), e);
		}
	}

	/**
	 * Returns whatever the runtime's updateConfiguration returns. The folder is deleted in the
	 * finally block on success and on failure alike, so callers must not use the persistent
	 * source's path after this call.
	 */
	public boolean updateConfiguration(ApplicationSettings settings, ApplicationSourcePersistent persistent) {
		final Path appFolder = persistent.getPath();
		try {
			return runtimeProvider.callWithRuntime(settings.applicationId(), ApplicationRuntime::getUpdateRapi)
					.updateConfiguration(appFolder.toString());
		} catch (DatabaseConnectionException e) {
			// A database failure here counts as an initialization problem. applyUpdate and the
			// query methods report the same cause as ApplicationInternalException.
			throw new ApplicationInitializationException(() -> IMessageList.Messages.appDbUnavailable(settings.applicationId()), e);
		} catch (ApplicationUpdateUserException e) {
			throw new ApplicationUpdateException(e::getLocalizedMessage, e);
		} catch (Exception e) {
			throw new ApplicationInternalException(() -> IMessageList.Messages.failedToPrepareApplicationUpdate(settings.applicationId()), e);
		} finally {
			// The finally block also runs when getPath returned null, so the guard keeps deletion
			// from being attempted on a null path.
			if (appFolder != null) {
				log.info("delete config folder after updateApplicationConfiguration. folder={}",
						appFolder.toAbsolutePath());
				FileUtils.deleteDir(appFolder.toFile());
			}
		}
	}

	/**
	 * Applies dynamic settings. ApplicationUpdateInternalException is caught before the generic
	 * Exception so that its own localized message is kept instead of the generic
	 * failedToPrepareApplicationUpdate text.
	 */
	public void applyDynamicSettings(ApplicationSettings settings) {
		try {
			runtimeProvider.callWithRuntime(settings.applicationId(), ApplicationRuntime::getUpdateRapi)
					.applyDynamicSettings();
		} catch (DatabaseConnectionException e) {
			throw new ApplicationInitializationException(() -> IMessageList.Messages.appDbUnavailable(settings.applicationId()), e);
		} catch (ApplicationUpdateUserException e) {
			throw new ApplicationUpdateException(e::getLocalizedMessage, e);
		} catch (ApplicationUpdateInternalException e) {
			throw new ApplicationInternalException(e::getLocalizedMessage, e);
		} catch (Exception e) {
			throw new ApplicationInternalException(() -> IMessageList.Messages.failedToPrepareApplicationUpdate(settings.applicationId()), e);
		}
	}

	/**
	 * Passes false to applyUpdate, while applyDynamicUpdate passes true for the dynamic variant.
	 * Database failures here become ApplicationInternalException, not an initialization exception.
	 */
	public void applyUpdate(ApplicationSettings settings) {
		try {
			runtimeProvider.callWithRuntime(settings.applicationId(), ApplicationRuntime::getUpdateRapi)
					.applyUpdate(false);
		} catch (DatabaseConnectionException e) {
			throw new ApplicationInternalException(() -> IMessageList.Messages.appDbUnavailable(settings.applicationId()), e);
		} catch (ApplicationUpdateUserException e) {
			throw new ApplicationUpdateException(e::getLocalizedMessage, e);
		} catch (ApplicationUpdateInternalException e) {
			throw new ApplicationInternalException(e::getLocalizedMessage, e);
		} catch (Exception e) {
			throw new ApplicationInternalException(() -> IMessageList.Messages.failedToPrepareApplicationUpdate(settings.applicationId()), e);
		}
	}

	/**
	 * Stores the mapped failure in cause instead of throwing at once, so that after a failed
	 * dynamic apply it can still call cancelUpdate on the same rapi before rethrowing.
	 */
	public void applyDynamicUpdate(G5ApplicationId applicationId) {
		// Both locals start as null so the checks after the try can tell three outcomes apart: no
		// rapi obtained, success, or apply failed.
		ApplicationUpdateRapi updateRapi = null;
		RuntimeException cause = null;
		try {
			updateRapi = runtimeProvider.callWithRuntime(applicationId, ApplicationRuntime::getUpdateRapi);
			// Passes true to select the dynamic apply, unlike applyUpdate.
			updateRapi.applyUpdate(true);
		} catch (DatabaseConnectionException e) {
			cause = new ApplicationInternalException(() -> IMessageList.Messages.appDbUnavailable(applicationId), e);
		} catch (ApplicationUpdateUserException e) {
			cause = new ApplicationUpdateException(e::getLocalizedMessage, e);
		} catch (ApplicationUpdateInternalException e) {
			cause = new ApplicationInternalException(e::getLocalizedMessage, e);
		} catch (Exception e) {
			cause = new ApplicationInternalException(() -> IMessageList.Messages.failedToPrepareApplicationUpdate(applicationId), e);
		}
		// updateRapi stays null when getting the rapi failed; cause is always set in that case, and
		// there is nothing to cancel.
		if (updateRapi == null) {
			// The update rapi has not been obtained. As a result, we cannot perform any additional logic.
			throw cause;
		}
		// A non-null rapi with no cause means applyUpdate(true) returned normally.
		if (cause == null) {
			// Everything has been performed successfully.
			return;
		}
		// The cancel is best effort. If it fails, the error is only logged, and the apply failure
		// in cause is what the caller receives.
		try {
			// Cancel the failed dynamic apply.
			updateRapi.cancelUpdate();
		} catch (Exception e) {
			// Just write log. We should throw the original exception.
			log.warn("Cannot cancel failed dynamic apply of application {}", applicationId, e);
		}
		throw cause;
	}

	/**
	 * Reports the runtime's answer. Generic failures carry the failedToGetApplicationInfo message,
	 * as in the other query methods.
	 */
	public boolean isUpdateRequired(G5ApplicationId applicationId) {
		try {
			return runtimeProvider.callWithRuntime(applicationId, ApplicationRuntime::getUpdateRapi)
					.isUpdateRequired();
		} catch (DatabaseConnectionException e) {
			throw new ApplicationInternalException(() -> IMessageList.Messages.appDbUnavailable(applicationId), e);
		} catch (ApplicationUpdateUserException e) {
			throw new ApplicationUpdateException(e::getLocalizedMessage, e);
		} catch (ApplicationUpdateInternalException e) {
			throw new ApplicationInternalException(e::getLocalizedMessage, e);
		} catch (Exception e) {
			throw new ApplicationInternalException(() -> IMessageList.Messages.failedToGetApplicationInfo(applicationId), e);
		}
	}

	/**
	 * Generic failures here are reported as failedToUpdateApplication, not as a preparation or
	 * info failure.
	 */
	public void finishUpdate(G5ApplicationId applicationId) {
		try {
			runtimeProvider.callWithRuntime(applicationId, ApplicationRuntime::getUpdateRapi)
					.finishUpdate();
		} catch (DatabaseConnectionException e) {
			throw new ApplicationInternalException(() -> IMessageList.Messages.appDbUnavailable(applicationId), e);
		} catch (ApplicationUpdateUserException e) {
			throw new ApplicationUpdateException(e::getLocalizedMessage, e);
		} catch (ApplicationUpdateInternalException e) {
			throw new ApplicationInternalException(e::getLocalizedMessage, e);
		} catch (Exception e) {
			throw new ApplicationInternalException(() -> IMessageList.Messages.failedToUpdateApplication(applicationId), e);
		}
	}

	public boolean hasPendingChanges(G5ApplicationId applicationId) {
		try {
			return runtimeProvider.callWithRuntime(applicationId, ApplicationRuntime::getUpdateRapi)
					.hasPendingChanges();
		} catch (DatabaseConnectionException e) {
			throw new ApplicationInternalException(() -> IMessageList.Messages.appDbUnavailable(applicationId), e);
		} catch (ApplicationUpdateUserException e) {
			throw new ApplicationUpdateException(e::getLocalizedMessage, e);
		} catch (ApplicationUpdateInternalException e) {
			throw new ApplicationInternalException(e::getLocalizedMessage, e);
		} catch (Exception e) {
			throw new ApplicationInternalException(() -> IMessageList.Messages.failedToGetApplicationInfo(applicationId), e);
		}
	}

	/**
	 * Cancels only when the runtime reports pending changes. For example, pending true with a
	 * cancel that succeeds returns true, and pending false returns false without calling
	 * cancelUpdate. A cancel that throws is mapped like any other failure and does not return
	 * false.
	 */
	public boolean checkAndCancelUpdate(G5ApplicationId applicationId) {
		try {
			final ApplicationUpdateRapi updateRapi = runtimeProvider.callWithRuntime(applicationId, ApplicationRuntime::getUpdateRapi);
			boolean result = updateRapi.hasPendingChanges();
			if (result) {
				updateRapi.cancelUpdate();
			}
			return result;
		} catch (DatabaseConnectionException e) {
			throw new ApplicationInternalException(() -> IMessageList.Messages.appDbUnavailable(applicationId), e);
		} catch (ApplicationUpdateUserException e) {
			throw new ApplicationUpdateException(e::getLocalizedMessage, e);
		} catch (ApplicationUpdateInternalException e) {
			throw new ApplicationInternalException(e::getLocalizedMessage, e);
		} catch (Exception e) {
			throw new ApplicationInternalException(() -> IMessageList.Messages.failedToGetApplicationInfo(applicationId), e);
		}
	}

	/**
	 * Only the settings' applicationId is used.
	 */
	public boolean hasDynamicChanges(ApplicationSettings settings) {
		try {
			return runtimeProvider.callWithRuntime(settings.applicationId(), ApplicationRuntime::getUpdateRapi)
					.hasDynamicChanges();
		} catch (DatabaseConnectionException e) {
			throw new ApplicationInternalException(() -> IMessageList.Messages.appDbUnavailable(settings.applicationId()), e);
		} catch (ApplicationUpdateUserException e) {
			throw new ApplicationUpdateException(e::getLocalizedMessage, e);
		} catch (ApplicationUpdateInternalException e) {
			throw new ApplicationInternalException(e::getLocalizedMessage, e);
		} catch (Exception e) {
			throw new ApplicationInternalException(() -> IMessageList.Messages.failedToGetApplicationInfo(settings.applicationId()), e);
		}
	}

	/**
	 * Unlike every other method here, a DatabaseConnectionException becomes
	 * ApplicationExternalRepositoryUnavailableException wrapping the original, so callers can tell
	 * an unreachable repository from other failures.
	 */
	public boolean isRepositoryAvailable(G5ApplicationId applicationId) {
		try {
			return runtimeProvider.callWithRuntime(applicationId, ApplicationRuntime::getUpdateRapi)
					.isRepositoryAvailable();
		} catch (DatabaseConnectionException e) {
			throw new ApplicationExternalRepositoryUnavailableException(e);
		} catch (ApplicationUpdateUserException e) {
			throw new ApplicationUpdateException(e::getLocalizedMessage, e);
		} catch (ApplicationUpdateInternalException e) {
			throw new ApplicationInternalException(e::getLocalizedMessage, e);
		} catch (Exception e) {
			throw new ApplicationInternalException(() -> IMessageList.Messages.failedToGetApplicationInfo(applicationId), e);
		}
	}
}
