package com.e1c.g5rt.server.appmanager.app.api.projectinfo;

import com.e1c.g5rt.app.manager.domain.application.read.ProjectInfo;
import com.e1c.g5rt.server.operations.LongOperation;

/** Reads the description of an application project. */
public interface IProjectInfoService {
    /** @param path the project's location, a temporary-storage token */
    LongOperation<ProjectInfo> getProjectInfo(String path);
}
