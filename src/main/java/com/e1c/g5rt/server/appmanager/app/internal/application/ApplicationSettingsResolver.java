/*
 * Strategy that turns one typed settings request, the target application id and the existing
 * authentication settings into ApplicationSettings; the type parameter binds each implementation
 * to one request subtype.
 */
package com.e1c.g5rt.server.appmanager.app.internal.application;

import com.e1c.g5rt.app.manager.domain.application.ApplicationSettings;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationSettingsRequest;
import com.e1c.g5rt.server.authmanager.system.AuthSettingsSource;

public interface ApplicationSettingsResolver<T extends ApplicationSettingsRequest> {

    ApplicationSettings resolveSettings(T request, G5ApplicationId appId, AuthSettingsSource existingSettings);

}
