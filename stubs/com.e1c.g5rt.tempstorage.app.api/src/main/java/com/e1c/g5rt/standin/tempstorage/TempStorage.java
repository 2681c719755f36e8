package com.e1c.g5rt.standin.tempstorage;

import com.e1c.chassis.app.instance.api.IInstance;
import com.e1c.g5rt.tempstorage.app.api.ITempStorage;
import com.e1c.g5rt.tempstorage.app.api.TempFileNotFoundException;
import com.e1c.g5rt.tempstorage.app.api.TempFileToken;
import com.e1c.g5rt.tempstorage.app.api.TempFileTokenRequest;
import com.e1c.g5rt.utils.common.io.FileUtils;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.UUID;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Stand-in: the server's temporary file storage. Each token is a directory under {@code temp-storage} in the
 * instance data directory, holding {@code token.json} (file name and expiry) and, once written, {@code content}.
 */
@Component("StandIn.TempStorage")
public class TempStorage implements ITempStorage {
    private static final Duration DEFAULT_LIFETIME = Duration.ofDays(1);
    private static final Pattern TOKEN = Pattern.compile("[0-9a-f]{32}");
    private static final String INFO = "token.json";
    private static final String CONTENT = "content";

    private final ObjectMapper mapper = new ObjectMapper();
    private final IInstance instance;

    @Autowired
    public TempStorage(IInstance instance) {
        this.instance = instance;
    }

    @Override
    public TempFileToken requestToken(TempFileTokenRequest request) {
        String token = UUID.randomUUID().toString().replace("-", "");
        Duration lifetime = request.getTokenLifetime() == null ? DEFAULT_LIFETIME : request.getTokenLifetime();
        long expiresAt;
        try {
            expiresAt = Math.addExact(System.currentTimeMillis(), lifetime.toMillis());
        } catch (ArithmeticException e) {
            expiresAt = Long.MAX_VALUE;
        }
        try {
            Path dir = Files.createDirectories(root().resolve(token));
            mapper.writeValue(dir.resolve(INFO).toFile(), new TokenInfo(request.getFileName(), expiresAt));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return TempFileToken.create(token);
    }

    @Override
    public OutputStream getWriteStream(TempFileToken token) throws IOException {
        return Files.newOutputStream(directory(token).resolve(CONTENT));
    }

    @Override
    public InputStream getReadStream(TempFileToken token) throws IOException {
        Path content = directory(token).resolve(CONTENT);
        if (!Files.isRegularFile(content)) {
            throw new TempFileNotFoundException("No file was written for the token " + token);
        }
        return Files.newInputStream(content);
    }

    private Path directory(TempFileToken token) throws IOException {
        String name = token.toString();
        Path dir = root().resolve(name);
        if (!TOKEN.matcher(name).matches() || !Files.isRegularFile(dir.resolve(INFO))) {
            throw new TempFileNotFoundException("Unknown token " + token);
        }
        if (mapper.readValue(dir.resolve(INFO).toFile(), TokenInfo.class).expiresAt() < System.currentTimeMillis()) {
            FileUtils.deleteDir(dir.toFile());
            throw new TempFileNotFoundException("The token " + token + " has expired");
        }
        return dir;
    }

    private Path root() {
        return instance.getDataDirectory().resolve("temp-storage");
    }

    /** What {@code token.json} holds. */
    record TokenInfo(String fileName, long expiresAt) {
    }
}
