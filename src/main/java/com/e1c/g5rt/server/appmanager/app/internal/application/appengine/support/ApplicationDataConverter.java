/*
 * Triggers the runtime's data conversion for one application: refreshData opens a runtime context
 * through AppengineCaller and calls convertData with it.
 */
package com.e1c.g5rt.server.appmanager.app.internal.application.appengine.support;

import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("AppManager.ApplicationDataConverter")
public class ApplicationDataConverter
{
	@Autowired
	private AppengineCaller caller;

	public void refreshData(G5ApplicationId id)
	{
		caller.callWithRuntime(id, (applicationRapi, appCtx) -> {
			applicationRapi.convertData(appCtx);
			return null;
		});
	}
}
