package com.e1c.g5rt.server.appmanager.app.api.application;

import com.e1c.annotations.Nonnull;
import com.e1c.g5rt.appengine.application.server.rapi.UserAccessInfo;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.server.operations.Operation;

/** Reads that only ANS applications support. */
public interface AnsApplicationReadApi {
    @Nonnull
    UserAccessInfo readUserAccessInfo(G5ApplicationId applicationId);

    @Nonnull
    Operation<String> readConnectionSettings(G5ApplicationId applicationId);
}
