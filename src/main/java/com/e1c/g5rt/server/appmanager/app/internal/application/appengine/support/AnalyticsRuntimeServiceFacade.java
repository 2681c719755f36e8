/*
 * Exposes one application's analytics service. Each method goes through AppengineCaller, which
 * builds a fresh runtime context and activates its variant context for one call. The method then
 * fetches the analytics service from that context with the flag true and forwards a single
 * operation. No state is kept between calls, so every call repeats the settings lookup and context
 * creation.
 */
package com.e1c.g5rt.server.appmanager.app.internal.application.appengine.support;

import com.e1c.annotations.Nonnull;
import com.e1c.g5rt.appengine.application.server.rapi.AnalyticsState;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("AppManager.AnalyticsRuntimeServiceFacade")
public class AnalyticsRuntimeServiceFacade
{
	@Autowired
	private AppengineCaller caller;

	@Nonnull
	public String getAnalyticsId(G5ApplicationId id)
	{
		return caller.callWithRuntime(id,
				((applicationRapi, appCtx) -> applicationRapi.getAnalyticsService(appCtx, true).getAnalyticsId()));
	}

	public void recordAnalyticsMessage(G5ApplicationId id, String analyticsMessage)
	{
		// Operations without a result return null only to fit the BiFunction that callWithRuntime
		// expects; the value is ignored.
		caller.callWithRuntime(id, (applicationRapi, appCtx) -> {
			applicationRapi.getAnalyticsService(appCtx, true).recordAnalyticsMessage(analyticsMessage);
			return null;
		});
	}

	public void clearAnalyticsMessage(G5ApplicationId id, String analyticsId)
	{
		caller.callWithRuntime(id, (applicationRapi, appCtx) -> {
			applicationRapi.getAnalyticsService(appCtx, true).clearAnalyticsMessage(analyticsId);
			return null;
		});
	}

	public String getAnalyticsSummary(G5ApplicationId id)
	{
		return caller.callWithRuntime(id, ((applicationRapi, appCtx)
				-> applicationRapi.getAnalyticsService(appCtx, true).getAnalyticsSummary()));
	}

	public void setAnalyticsState(G5ApplicationId id, AnalyticsState state)
	{
		caller.callWithRuntime(id, (applicationRapi, appCtx) -> {
			applicationRapi.getAnalyticsService(appCtx, true).setAnalyticsState(state);
			return null;
		});
	}

	public AnalyticsState getAnalyticsState(G5ApplicationId id)
	{
		return caller.callWithRuntime(id, ((applicationRapi, appCtx)
				-> applicationRapi.getAnalyticsService(appCtx, true).getAnalyticsState()));
	}
}
