/*
 * Reads and writes an analytics application's site settings: the v8 URL, the user access info and
 * the connection settings. Each getter or setter runs through AppengineCaller.callWithRuntime for
 * the given id and works on the settings remote API taken from the callback's application context.
 * The write callbacks return null because callWithRuntime takes a value-returning callback. The
 * service holds no state besides the injected caller.
 */
package com.e1c.g5rt.server.appmanager.app.internal.application.appengine.support;

import com.e1c.g5rt.appengine.application.server.rapi.UserAccessInfo;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The settings an analytics application's site is given apart from its application settings: the
 * v8 URL, the users with access to the site and the connection settings, kept by the engine.
 */
@Component("AppManager.AnsSettingsService")
public class AnsSettingsService
{
	/**
	 * Field injection: Spring sets the caller after construction, so an instance built with new
	 * has a null caller, and every method would fail.
	 */
	@Autowired
	private AppengineCaller caller;

	public String readV8Url(G5ApplicationId id)
	{
		return caller.callWithRuntime(id, (applicationRapi, appCtx) -> applicationRapi.getAnsSettingsRapi(appCtx).getV8Url());
	}

	public void writeV8Url(G5ApplicationId id, String v8Url)
	{
		caller.callWithRuntime(id, (applicationRapi, appCtx) -> {
			applicationRapi.getAnsSettingsRapi(appCtx).setV8Url(v8Url);
			return null;
		});
	}

	public UserAccessInfo readUserAccessInfo(G5ApplicationId id)
	{
		return caller.callWithRuntime(id,
				(applicationRapi, appCtx) -> applicationRapi.getAnsSettingsRapi(appCtx).getUserAccessInfo());
	}

	public void writeUserAccessInfo(G5ApplicationId id, UserAccessInfo userAccessInfo)
	{
		caller.callWithRuntime(id, (applicationRapi, appCtx) -> {
			applicationRapi.getAnsSettingsRapi(appCtx).setUserAccessInfo(userAccessInfo);
			return null;
		});
	}

	public String readConnectionSettings(G5ApplicationId id)
	{
		return caller.callWithRuntime(id,
				(applicationRapi, appCtx) -> applicationRapi.getAnsSettingsRapi(appCtx).getConnectionSettings());
	}

	public void writeConnectionSettings(G5ApplicationId id, String connectionSettings)
	{
		caller.callWithRuntime(id, (applicationRapi, appCtx) -> {
			applicationRapi.getAnsSettingsRapi(appCtx).setConnectionSettings(connectionSettings);
			return null;
		});
	}
}
