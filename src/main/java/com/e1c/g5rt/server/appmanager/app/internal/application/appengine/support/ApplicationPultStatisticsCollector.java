/*
 * Reads pult statistics for an application by running a lambda inside its runtime through
 * AppengineCaller. The lambda gets the application rapi and context, and passes the context to the
 * rapi's statistics provider. One method returns the raw statistics, the other returns values
 * grouped by category for a time window. Exceptions are not mapped here; whatever callWithRuntime
 * throws reaches the caller.
 */
package com.e1c.g5rt.server.appmanager.app.internal.application.appengine.support;

import com.e1c.g5rt.appengine.core.pult.rapi.PultStatisticsCategory;
import com.e1c.g5rt.appengine.core.pult.rapi.RawPultStatistics;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;

import java.math.BigDecimal;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.threeten.bp.Instant;

@Component("AppManager.ApplicationPultStatisticsCollector")
public final class ApplicationPultStatisticsCollector {

	private final AppengineCaller runtimeProvider;

	@Autowired
	public ApplicationPultStatisticsCollector(AppengineCaller runtimeProvider) {
		this.runtimeProvider = runtimeProvider;
	}

	public RawPultStatistics getPultStatistics(G5ApplicationId applicationId) {
		return runtimeProvider.callWithRuntime(applicationId,
				(applicationRapi, appCtx) -> applicationRapi.getPultStatisticsProvider().getRawStatistics(appCtx));
	}

	public Map<PultStatisticsCategory, Map<String, BigDecimal>> getStatistics(G5ApplicationId applicationId,
			Instant start, Instant end) {
		// start and end go to the provider as given, with no ordering or null check here.
		return runtimeProvider.callWithRuntime(applicationId,
				(applicationRapi, appCtx) -> applicationRapi.getPultStatisticsProvider().getStatistics(appCtx, start, end));
	}
}
