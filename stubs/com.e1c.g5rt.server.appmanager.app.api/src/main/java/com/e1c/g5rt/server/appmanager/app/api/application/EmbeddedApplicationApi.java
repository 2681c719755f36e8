package com.e1c.g5rt.server.appmanager.app.api.application;

import com.e1c.g5rt.app.manager.domain.application.CompoundVersion;
import com.e1c.g5rt.app.manager.domain.application.read.ApplicationInfo;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.server.operations.Operation;

/** Operations on the applications bundled with the server; each returns the operation at once. */
public interface EmbeddedApplicationApi {
    Operation<ApplicationInfo> updateApplication(ApplicationInfo applicationInfo);

    Operation<ApplicationInfo> restoreFromSafepoint(G5ApplicationId applicationId, CompoundVersion targetVersion);
}
