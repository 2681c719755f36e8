package com.e1c.g5rt.server.appmanager.app.internal.application;

import com.e1c.chassis.app.instance.api.IInstance;
import com.e1c.g5rt.app.manager.domain.application.ApplicationsInstance;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Finds the local files of uploaded application sources, which are kept in the instance's
 * application sources directory.
 */
@Component("AppManager.ApplicationFileStorage")
public class ApplicationFileStorage {

    private final ApplicationsInstance applicationsInstance;

    @Autowired
    ApplicationFileStorage(IInstance instance) {
        this.applicationsInstance = new ApplicationsInstance(instance.getDataDirectory());
    }

    /**
     * @param fileId the id of an uploaded file, its name in the sources directory
     * @return the stored file
     * @throws NoSuchFileException if no such file was stored
     */
    public Path resolveFile(String fileId) throws IOException {
        Path file = applicationsInstance.getInstanceApplicationSourcesDir().resolve(fileId);
        if (!Files.isRegularFile(file)) {
            throw new NoSuchFileException(file.toString());
        }
        return file;
    }
}
