/*
 * Starts a long operation that reads a project's metadata from a given location. getProjectInfo
 * builds the operation with the "project-info" type and hands it to the manager. The builder's
 * lambda calls readProjectInfo with the operation's context. That method reports status, resolves
 * the location to a persistent source, reads it through the RAPI client's project reader and maps
 * the entry into a ProjectInfo. It deletes the resolved source file whether the read succeeds or
 * fails.
 */
package com.e1c.g5rt.server.appmanager.app.internal.projectinfo;

import com.e1c.g5rt.app.manager.domain.application.ApplicationSourcePersistent;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSourceTransient;
import com.e1c.g5rt.app.manager.domain.application.read.ProjectInfo;
import com.e1c.g5rt.appengine.application.server.rapi.RapiClient;
import com.e1c.g5rt.appengine.application.server.rapi.entry.ProjectInfoEntry;
import com.e1c.g5rt.server.appmanager.app.api.application.ApplicationSourceResolver;
import com.e1c.g5rt.server.appmanager.app.api.projectinfo.IProjectInfoService;
import com.e1c.g5rt.server.appmanager.app.internal.application.ApplicationFilesService;
import com.e1c.g5rt.server.operations.LongOperation;
import com.e1c.g5rt.server.operations.LongOperationBuilder;
import com.e1c.g5rt.server.operations.LongOperationManager;
import com.e1c.g5rt.server.operations.OperationContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("AppManager.ProjectInfoService")
public final class ProjectInfoService implements IProjectInfoService {

    @Autowired
    private RapiClient rapiClient;

    @Autowired
    private ApplicationSourceResolver<ApplicationSourceTransient> sourceResolver;

    @Autowired
    private LongOperationManager operationManager;

    @Autowired
    private ApplicationFilesService sourceCleaner;

    @Override
    public LongOperation<ProjectInfo> getProjectInfo(String path) {

        // The type must stay "project-info", since LongOperationsService finds operations only of
        // that type or "applications".
        return operationManager.startOperation(LongOperationBuilder
            .<ProjectInfo>create(context -> readProjectInfo(context, path))
            .type("project-info")
            .description("Project info reading.")
            .owner(null)
            .build());
    }

    private ProjectInfo readProjectInfo(OperationContext context, String location) {

        context.reportStatus(() -> "Reading info");

        // This call is outside the try, so if resolving throws there is no source path and the
        // finally block never runs.
        ApplicationSourcePersistent sourcePersistent = sourceResolver.resolve(ApplicationSourceTransient.build(null,
            location));

        try {
            // The reader takes the resolved path as a string, not as the path object.
            ProjectInfoEntry entry = rapiClient.getProjectReader().read(sourcePersistent.getPath().toString());

            // The kind is passed as its presentation() value; the other fields are copied from the
            // entry unchanged.
            return ProjectInfo.create(entry.getName(), entry.getSynonym(), entry.getVendor(), entry.getVersion(),
                entry.getDescription(),
                entry.getKind().presentation(),
                entry.getPlatformVersion(), entry.getLanguage());
        } finally {
            // Runs on success and on failure; if deletion throws, that exception replaces any
            // exception from the read.
            sourceCleaner.deleteAppSourceFile(sourcePersistent.getPath());
        }
    }

}
