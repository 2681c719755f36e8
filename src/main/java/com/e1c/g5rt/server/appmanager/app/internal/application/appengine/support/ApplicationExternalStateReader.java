package com.e1c.g5rt.server.appmanager.app.internal.application.appengine.support;

import com.e1c.annotations.Nonnull;
import com.e1c.g5rt.app.manager.domain.application.ApplicationDataState;
import com.e1c.g5rt.app.manager.domain.application.ApplicationProjectState;
import com.e1c.g5rt.app.manager.lifecycle.spi.IServiceDataStateReader;
import com.e1c.g5rt.appengine.application.server.rapi.ApplicationRuntime;
import com.e1c.g5rt.appengine.application.server.rapi.ApplicationStatus;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.server.appmanager.app.internal.IMessageList;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Uses to read the state of the application from different sources.
 */
@Component("AppManager.ApplicationExternalStateReader")
public class ApplicationExternalStateReader {
	private final Logger log = LoggerFactory.getLogger(getClass());

	@Autowired
	private List<IServiceDataStateReader> stateReaders;

	@Autowired
	private AppengineCaller runtimeProvider;

	/**
	 * Readers are checked first, in list order, and the runtime status is queried only after them.
	 * UNKNOWN, LOADING_ERROR or UNSUPPORTED_FORMAT from any reader is returned at once, and the
	 * later readers are skipped. With an empty reader list, the result depends only on the runtime
	 * status.
	 */
	@Nonnull
	public ApplicationDataState getDataState(G5ApplicationId application) {
		ApplicationDataState resultState = ApplicationDataState.UP_TO_DATE;
		for (IServiceDataStateReader stateReader : stateReaders) {
			ApplicationDataState state = stateReader.readDataState(application);
			switch (state) {
				case UNKNOWN:
				case LOADING_ERROR:
				case UNSUPPORTED_FORMAT:
					// These states are resulted. We should not read other data.
					return state;
				case UP_TO_DATE:
					// This state is provided by default. If this is the only state, then application is considered
					// as up to date.
					break;
				case NEEDS_CONVERSION:
					// This state can be overridden by an unresolved state.
					resultState = state;
					break;
				// An ApplicationDataState constant that has no case above fails here, so it can
				// never be silently treated as up to date.
				default:
					throw new IllegalStateException("Unknown ApplicationDataState");
			}
		}

		// Once any reader reported NEEDS_CONVERSION, the runtime is never asked, even if its
		// status would be UNSUPPORTED_FORMAT.
		if (ApplicationDataState.NEEDS_CONVERSION == resultState) {
			return resultState;
		}

		try {
			final ApplicationStatus appStatus = getApplicationStatus(application);

			if (appStatus == ApplicationStatus.UNSUPPORTED_FORMAT) {
				return ApplicationDataState.UNSUPPORTED_FORMAT;
			} else if (appStatus == ApplicationStatus.NEEDS_CONVERSION) {
				return ApplicationDataState.NEEDS_CONVERSION;
			} else {
				// the rest states should be known by the data owner, not by the application.
				return ApplicationDataState.UP_TO_DATE;
			}
		} catch (Exception e) {
			log.error(IMessageList.Messages.cannotLoadApplicationDataState(application), e);
			return ApplicationDataState.LOADING_ERROR;
		}
	}

	/**
	 * Only NEEDS_UPDATE maps to NEEDS_UPDATE. Every other status, including UNSUPPORTED_FORMAT and
	 * NEEDS_CONVERSION, reads as COMPATIBLE. A failure returns LOADING_ERROR instead of throwing.
	 */
	@Nonnull
	public ApplicationProjectState getProjectState(G5ApplicationId application) {
		try {
			final ApplicationStatus appStatus = getApplicationStatus(application);
			return appStatus == ApplicationStatus.NEEDS_UPDATE
					? ApplicationProjectState.NEEDS_UPDATE
					: ApplicationProjectState.COMPATIBLE;
		} catch (Exception e) {
			log.error(IMessageList.Messages.cannotLoadApplicationProjectState(application), e);
			return ApplicationProjectState.LOADING_ERROR;
		}
	}

	private ApplicationStatus getApplicationStatus(G5ApplicationId applicationId) {
		return runtimeProvider.callWithRuntime(applicationId, ApplicationRuntime::getStatus);
	}
}
