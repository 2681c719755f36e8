package com.e1c.g5rt.app.manager.domain.application;

import com.e1c.g5rt.appengine.core.variant.shared.application.G5ApplicationId;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.UrlResource;

/**
 * An application project source that is not persisted yet: a resource tree or an upload in the
 * temporary storage.
 */
public abstract class ApplicationSourceTransient {
    private final G5ApplicationId applicationId;

    ApplicationSourceTransient(G5ApplicationId applicationId) {
        this.applicationId = applicationId;
    }

    /** The resource tree of a bundled project, or of a {@code resourceUri}. */
    public static ApplicationSourceTransient build(G5ApplicationId applicationId, Resource resource) {
        return new ApplicationJarSourceTransient(applicationId, resource);
    }

    /** An archive uploaded to the temporary storage under the token {@code location}. */
    public static ApplicationSourceTransient build(G5ApplicationId applicationId, String location) {
        return new ApplicationTempStorageSourceTransient(applicationId, location);
    }

    /** A project directory, or a ZIP archive whose content is the project. */
    public static ApplicationSourceTransient build(G5ApplicationId applicationId, Path file) {
        if (Files.isDirectory(file)) {
            return build(applicationId, new FileSystemResource(file));
        }
        try {
            return build(applicationId, new UrlResource("jar:" + file.toUri() + "!/"));
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("Not an archive path: " + file, e);
        }
    }

    /** A ZIP archive read from {@code stream}, which is copied to a temporary file first. */
    public static ApplicationSourceTransient build(G5ApplicationId applicationId, InputStream stream) {
        try {
            Path file = Files.createTempFile("application-source", ".zip");
            file.toFile().deleteOnExit();
            Files.copy(stream, file, StandardCopyOption.REPLACE_EXISTING);
            return build(applicationId, file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The application the source is for; null when it is read for no application. */
    public G5ApplicationId getApplicationId() {
        return applicationId;
    }

    public abstract ApplicationSourceTransientType getSourceType();

    /**
     * A resource tree, copied as it is. Its URI may be a {@code jar:} URI.
     */
    public static final class ApplicationJarSourceTransient extends ApplicationSourceTransient {
        private final Resource resource;

        ApplicationJarSourceTransient(G5ApplicationId applicationId, Resource resource) {
            super(applicationId);
            this.resource = resource;
        }

        public Resource getResource() {
            return resource;
        }

        @Override
        public ApplicationSourceTransientType getSourceType() {
            return ApplicationSourceTransientType.IN_JAR;
        }
    }

    /**
     * An archive in the temporary storage.
     */
    public static final class ApplicationTempStorageSourceTransient extends ApplicationSourceTransient {
        private final String token;

        ApplicationTempStorageSourceTransient(G5ApplicationId applicationId, String token) {
            super(applicationId);
            this.token = token;
        }

        public String getToken() {
            return token;
        }

        @Override
        public ApplicationSourceTransientType getSourceType() {
            return ApplicationSourceTransientType.TEMPSTORAGE;
        }
    }
}
