/*
 * Copies a configuration bundled as a classpath resource into a new expanded archive directory
 * under the instance's data directory. The constructor builds one ApplicationSourceFactory bound
 * to that data directory. extract checks the source type, asks the factory for a target, creates
 * the directory and resolves the resource URI. It then opens a zip file system for jar: URIs and
 * walks the resource tree, recreating each directory and copying each file at the same relative
 * path. It returns the persistent source that describes the new directory.
 */
package com.e1c.g5rt.server.appmanager.app.internal.application.appengine.support;

import com.e1c.annotations.Nonnull;
import com.e1c.chassis.app.instance.api.IInstance;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSourceFactory;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSourcePersistent;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSourcePersistentType;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSourceTransient;
import com.e1c.g5rt.app.manager.domain.application.ApplicationSourceTransientType;
import com.e1c.g5rt.app.manager.domain.application.ApplicationsInstance;
import com.e1c.g5rt.server.appmanager.app.api.application.ConfigurationExtractor;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Collections;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("AppManager.JarConfigurationExtractor")
public class JarConfigurationExtractor implements ConfigurationExtractor<ApplicationSourceTransient.ApplicationJarSourceTransient> {

    private final ApplicationSourceFactory sourceFactory;

    @Autowired
    public JarConfigurationExtractor(IInstance instance) {
        // The data directory is read once here, so every extraction uses the directory known at
        // construction.
        this.sourceFactory = new ApplicationSourceFactory(new ApplicationsInstance(instance.getDataDirectory()));
    }

    @Override
    @Nonnull
    public ApplicationSourcePersistent extract(ApplicationSourceTransient.ApplicationJarSourceTransient sourceTransient) {
        // Only IN_JAR sources are accepted; any other type fails with IllegalArgumentException
        // naming the type.
        Preconditions.checkArgument(sourceTransient.getSourceType() == ApplicationSourceTransientType.IN_JAR,
                "Cannot extract configuration from source type %s", sourceTransient.getSourceType());

        ApplicationSourcePersistent result = sourceFactory.createAppSource(ApplicationSourcePersistentType.EXPANDED_ARCHIVE_DIRECTORY);

        Path targetDir = result.getPath();
        try {
            // Creates missing parents too and does nothing if the directory already exists.
            Files.createDirectories(targetDir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }

        URI uri;
        try {
            uri = sourceTransient.getResource().getURI();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot extract resources from JAR", e);
        }

        // A resource inside a JAR needs its own file system to be walked as a path
        try (FileSystem fs = uri.getScheme().equals("jar") ? FileSystems.newFileSystem(uri, Collections.emptyMap()) : null) {
            // For a URI that is not jar: the resource is null, which try-with-resources accepts
            // and skips on close, and Paths.get resolves a plain file URI. For jar: URIs Paths.get
            // works because the file system was opened just before.
            Path sourceDir = Paths.get(uri);
            Files.walkFileTree(sourceDir, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
                    // The walk root relativizes to an empty path and is skipped, since targetDir
                    // already exists.
                    Path relativePath = sourceDir.relativize(dir);
                    if(relativePath.toString().isEmpty())
                        return FileVisitResult.CONTINUE;

                    // Resolved by string because relativePath may belong to the zip file system,
                    // and resolving a Path from another provider throws ProviderMismatchException.
                    Path location = targetDir.resolve(relativePath.toString());
                    File file = location.toFile();
                    // preVisitDirectory runs before a directory's contents, so parents are always
                    // created before their children; the boolean from mkdir is ignored.
                    file.mkdir();
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    Path relativePath = sourceDir.relativize(file);
                    // Without copy options this throws FileAlreadyExistsException when the target
                    // file exists, which ends the walk and reaches the caller as
                    // UncheckedIOException.
                    Files.copy(file, targetDir.resolve(relativePath.toString()));
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }

        return result;
    }
}
