/*
 * Builds the runtime context that AppengineCaller passes to runtime calls. It first creates a
 * database client context from the serialized application id and the connection string, then a
 * runtime id for the application. A freshly generated session marker and the current instant are
 * then combined with the settings' time zone into one ApplicationContext2.
 */
package com.e1c.g5rt.server.appmanager.app.internal.application.appengine.support;

import com.e1c.g5.runtime.core.context.rapi.ApplicationContext2;
import com.e1c.g5.runtime.core.context.rapi.ApplicationId;
import com.e1c.g5.runtime.core.context.rapi.ClientContext;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSettings;
import com.e1c.g5rt.server.appengine.context.ApplicationContextFactory;

import java.time.Instant;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("AppManager.AppengineContextFactory")
final class AppengineContextFactory
{
	@Autowired
	private ApplicationContextFactory appengineContexts;

	ApplicationContext2 createContext(ApplicationSettings applicationSettings)
	{
		ClientContext dbContext = createDatabaseContext(applicationSettings);
		ApplicationId applicationId = createRuntime(applicationSettings);
		String sessionMarker = appengineContexts.generateId();
		// Taken on every call, so each context gets its own start time and session marker.
		Instant startTime = Instant.now();

		return appengineContexts.createContext(applicationId, sessionMarker, startTime, dbContext, null,
				applicationSettings.timeZone());
	}

	ApplicationId createRuntime(ApplicationSettings applicationSettings)
	{
		return appengineContexts.createRuntime(applicationSettings.applicationId());
	}

	ClientContext createDatabaseContext(ApplicationSettings applicationSettings)
	{
		return appengineContexts.createClientContext(applicationSettings.applicationId().serializeToString(),
				applicationSettings.database().connectionString());
	}
}
