/*
 * Reads an application's project metadata through its runtime and turns it into a ProjectInfo. The
 * two-argument form of callWithRuntime supplies both the ApplicationRapi and the application
 * context the entry is read with.
 */
package com.e1c.g5rt.server.appmanager.app.internal.application.appengine.support;

import com.e1c.g5rt.app.manager.domain.application.read.ProjectInfo;
import com.e1c.g5rt.appengine.application.server.rapi.entry.ProjectEntry;
import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("AppManager.ProjectInfoReader")
public class ProjectInfoReader
{
    @Autowired
    private AppengineCaller rapiLocator;

    public ProjectInfo readProjectInfo(G5ApplicationId applicationId)
    {
        return rapiLocator.callWithRuntime(applicationId, (applicationRapi, appCtx) -> {
            // The entry is read and converted inside the callback; the status is stored only as
            // its presentation string.
            final ProjectEntry projectEntry = applicationRapi.getProjectEntry(appCtx);

            return ProjectInfo.create(
                    projectEntry.getName(),
                    projectEntry.getVendor(),
                    projectEntry.getVersion(),
                    projectEntry.getDescription(),
                    projectEntry.getCopyright(),
                    projectEntry.getStatus().presentation(),
                    projectEntry.getCreated(),
                    projectEntry.getUpdated()
            );
        });
    }
}
