package com.e1c.g5rt.standin.archive;

import com.e1c.g5rt.server.appmanager.archive.ArchiveAccess;
import com.e1c.g5rt.server.appmanager.archive.ArchiveException;
import com.e1c.g5rt.server.appmanager.archive.ExtendedArchiveExtractor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.ProviderNotFoundException;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.springframework.stereotype.Component;

/**
 * Stand-in: the server's archive service, writing and reading zip archives with java.util.zip and the zip file
 * system.
 */
@Component("StandIn.ZipArchiveExtractor")
public class ZipArchiveExtractor implements ExtendedArchiveExtractor {

    private static final String ZIP = "zip";

    @Override
    public ZipOutputStream zipOutputStream(Path archivePath) {
        try {
            return new ZipOutputStream(Files.newOutputStream(archivePath));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public ZipOutputStream zipOutputStream(OutputStream out) {
        return new ZipOutputStream(out);
    }

    @Override
    public ArchiveAccess openArchive(Path archive) {
        FileSystem fs;
        try {
            fs = FileSystems.newFileSystem(archive, (ClassLoader) null);
        } catch (IOException | ProviderNotFoundException e) {
            throw new ArchiveException(() -> "Cannot open the archive " + archive, e);
        }
        Path root = fs.getPath("/");
        return new ArchiveAccess() {
            @Override
            public Path resolve(String path) {
                return root.resolve(path);
            }

            @Override
            public Path getPath(String path) {
                return root.resolve(path).normalize();
            }

            @Override
            public InputStream open(Path path) throws IOException {
                return Files.newInputStream(path);
            }

            @Override
            public void close() {
                try {
                    fs.close();
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        };
    }

    @Override
    public String getFileExtension() {
        return ZIP;
    }

    @Override
    public String getArchiveFormat() {
        return ZIP;
    }

    @Override
    public void extract(Path dir, InputStream in) throws IOException {
        unzip(dir, in, false);
    }

    @Override
    public void extractNested(Path dir, InputStream in) throws IOException {
        unzip(dir, in, true);
    }

    /** Unzips into dir; with nested set, entries that are zip archives are unpacked into dir in turn. */
    private static void unzip(Path dir, InputStream in, boolean nested) throws IOException {
        Path target = dir.toAbsolutePath().normalize();
        Files.createDirectories(target);
        ZipInputStream zip = new ZipInputStream(in);
        boolean any = false;
        for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
            any = true;
            String name = entry.getName();
            Path file = target.resolve(name).normalize();
            if (!file.startsWith(target)) {
                throw new ArchiveException(() -> "The archive entry " + name + " points outside the target directory");
            }
            if (entry.isDirectory()) {
                Files.createDirectories(file);
            } else if (nested && name.toLowerCase().endsWith("." + ZIP)) {
                unzip(target, zip, false);
            } else {
                Files.createDirectories(file.getParent());
                Files.copy(zip, file, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        if (!any) {
            throw new ArchiveException(() -> "The data is no zip archive or holds no entries");
        }
    }
}
