package com.e1c.g5rt.server.appmanager.app.internal.application.appengine.support;

import com.e1c.g5rt.appengine.application.server.rapi.AccessControlRapi;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("AppManager.AccessControlRecomputer")
public class AccessControlRecomputer
{
	@Autowired
	private AppengineCaller caller;

	public void recomputeAccessControl(G5ApplicationId id)
	{
		caller.callWithRuntime(id, (applicationRapi, appCtx) -> {
			AccessControlRapi rapi = applicationRapi.getAccessControlRapi(appCtx);
			// The prepare, recompute and complete calls must run in exactly this order, while the
			// application's variant context is active.
			rapi.prepareAccessRecompute();
			rapi.recomputeAccess();
			rapi.completeAccessRecompute();
			return null;
		});
	}
}
