package com.e1c.g5rt.server.appmanager.app.api.application;

import com.e1c.annotations.Nonnull;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSettings;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSourcePersistent;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;
import com.e1c.g5rt.server.operations.OperationContext;
import com.e1c.g5rt.tempstorage.app.api.TempFileToken;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Optional;

/** The files of applications: safepoints, database directories, exports and project sources. */
public interface IApplicationFilesService {
    void restoreSafepoint(Path safepointPath, ApplicationSettings settings, OperationContext opCtx);

    void checkSafepointExists(G5ApplicationId applicationId, String safepointId);

    void requireSingleSafepoint(G5ApplicationId applicationId);

    @Nonnull
    Optional<String> findSafepointPath(G5ApplicationId applicationId);

    boolean isDatabaseDirectoryEmpty(String databaseConnectionString);

    void deleteDatabaseDirectory(String databaseConnectionString) throws IOException;

    @Nonnull
    TempFileToken exportConfigurationToTempStorage(ApplicationSettings settings, OperationContext opCtx);

    void deleteAppSourceFile(Path path);

    void deployApplicationSource(Path archive);

    void removeApplicationSource(ApplicationSourcePersistent source);
}
