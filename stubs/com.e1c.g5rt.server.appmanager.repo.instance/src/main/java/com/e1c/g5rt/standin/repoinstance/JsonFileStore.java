package com.e1c.g5rt.standin.repoinstance;

import com.e1c.chassis.app.instance.api.IInstance;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in: the storage of the server's repositories, a map kept in memory and written through, whole, to one JSON
 * file under the instance data directory on every change.
 *
 * @param <V> the value type
 */
public final class JsonFileStore<V> {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Path file;
    private final JavaType type;
    private final Map<String, V> values;

    /**
     * Loads the file, if it exists.
     *
     * @param instance gives the data directory
     * @param name the file's name, without extension
     * @param valueType the type of the values
     */
    public JsonFileStore(IInstance instance, String name, Class<V> valueType) {
        file = instance.getDataDirectory().resolve("repositories").resolve(name + ".json");
        type = MAPPER.getTypeFactory().constructMapType(LinkedHashMap.class, String.class, valueType);
        try {
            values = Files.exists(file) ? MAPPER.readValue(file.toFile(), type) : new LinkedHashMap<>();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * @param key the key
     * @return its value, or {@code null}
     */
    public synchronized V get(String key) {
        return values.get(key);
    }

    /** @return a copy of all entries */
    public synchronized Map<String, V> snapshot() {
        return new LinkedHashMap<>(values);
    }

    /**
     * @param key the key
     * @param value its new value
     */
    public synchronized void put(String key, V value) {
        values.put(key, value);
        save();
    }

    /** @param key the key to remove, if present */
    public synchronized void remove(String key) {
        if (values.remove(key) != null) {
            save();
        }
    }

    private void save() {
        try {
            Files.createDirectories(file.getParent());
            Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
            MAPPER.writerFor(type).writeValue(temporary.toFile(), values);
            Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
