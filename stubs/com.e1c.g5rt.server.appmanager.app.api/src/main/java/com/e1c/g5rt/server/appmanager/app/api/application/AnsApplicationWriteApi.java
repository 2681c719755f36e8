package com.e1c.g5rt.server.appmanager.app.api.application;

import com.e1c.annotations.Nonnull;
import com.e1c.annotations.Nullable;
import com.e1c.g5rt.app.manager.domain.application.CompoundVersion;
import com.e1c.g5rt.app.manager.domain.application.read.ApplicationInfo;
import com.e1c.g5rt.app.manager.domain.client.RegisteredClientApplication;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.server.operations.Operation;

import java.util.List;

/** Writes that only ANS applications support. */
public interface AnsApplicationWriteApi {
    @Nonnull
    Operation<ApplicationInfo> convertAndUpdateSilent(G5ApplicationId applicationId, CompoundVersion targetVersion,
            String resourceUri, @Nullable Boolean activate);

    @Nonnull
    Operation<RegisteredClientApplication> writeApiClient(G5ApplicationId applicationId, CompoundVersion targetVersion);

    @Nonnull
    Operation<Void> writeV8Url(G5ApplicationId applicationId, CompoundVersion targetVersion, String v8Url);

    @Nonnull
    Operation<Void> writeUserAccessInfo(G5ApplicationId applicationId, CompoundVersion targetVersion,
            List<String> usersWhoHasAccessToSite, boolean publicSite);

    @Nonnull
    Operation<Void> writeConnectionSettings(G5ApplicationId applicationId, String connectionSettings);
}
