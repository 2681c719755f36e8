/*
 * Runs a function against the runtime API for one application. Settings are read inside a
 * transaction and turned into a new ApplicationContext2 by AppengineContextFactory. The function
 * receives the injected ApplicationRapi together with that context, its result is returned
 * unchanged and its exceptions propagate.
 */
package com.e1c.g5rt.server.appmanager.app.internal.application.appengine.support;

import com.e1c.g5rt.app.manager.domain.application.ApplicationSettings;
import com.e1c.g5rt.appengine.application.server.rapi.ApplicationRapi;
import com.e1c.g5rt.appengine.core.variant.shared.VariantContexts;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationNotFoundException;
import com.e1c.g5rt.server.appmanager.app.internal.TransactionalOperationsBase;
import com.e1c.g5rt.server.appmanager.app.internal.application.ApplicationSettingsAggregator;
import com.e1c.g5.runtime.core.context.rapi.ApplicationContext2;
import com.e1c.g5rt.utils.common.Closeable;

import java.util.function.BiFunction;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("AppManager.AppengineCaller")
class AppengineCaller extends TransactionalOperationsBase
{
	@Autowired
	private ApplicationRapi runtimeApi;
	@Autowired
	private ApplicationSettingsAggregator applicationSettingsService;
	@Autowired
	private AppengineContextFactory contextFactory;

	public <T> T callWithRuntime(G5ApplicationId id, BiFunction<ApplicationRapi, ApplicationContext2, T> function)
	{
		// Settings lookup and context creation happen before activation, so an unknown id fails
		// with ApplicationNotFoundException before any variant context is activated.
		ApplicationContext2 context = contextFactory.createContext(getApplicationSettings(id));
		// the variant context stays active only while the function runs
		try (Closeable closeable = VariantContexts.activate(context.getVariantContext()))
		{
			return function.apply(runtimeApi, context);
		}
	}

	private ApplicationSettings getApplicationSettings(G5ApplicationId id)
	{
		// transactionOperations is inherited from TransactionalOperationsBase. Both the lookup and
		// the not-found exception happen inside its execute callback, and the exception carries
		// the id's string form.
		return transactionOperations
				.execute(status -> applicationSettingsService
						.findSettings(id)
						.orElseThrow(() -> new ApplicationNotFoundException(id.toString())));
	}
}
