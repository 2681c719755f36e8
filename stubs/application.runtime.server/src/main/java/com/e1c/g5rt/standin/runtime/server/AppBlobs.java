package com.e1c.g5rt.standin.runtime.server;

import com.e1c.g5rt.appengine.application.server.rapi.BinaryStore;
import com.e1c.g5rt.appengine.application.server.rapi.reflection.BinaryDataSession;
import com.e1c.g5rt.blobstorage.api.BlobId;
import com.e1c.g5rt.blobstorage.api.ContentStorageId;
import com.e1c.g5rt.blobstorage.api.IBinaryDataExporter;
import com.e1c.g5rt.blobstorage.api.IBinaryDataImporter;
import com.e1c.g5rt.blobstorage.api.IBlob;
import com.e1c.g5rt.blobstorage.api.IContentFile;
import com.e1c.g5rt.blobstorage.api.IContentStorage;
import com.e1c.g5rt.blobstorage.api.IExportObject;
import com.e1c.g5rt.blobstorage.api.IObjectStoreInspector;
import com.e1c.g5rt.blobstorage.api.ObjectImportError;
import com.e1c.g5rt.bytes.ByteString;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.threeten.bp.Instant;

/**
 * Stand-in: an application's binary object store in the engine. blobs/&lt;hex id&gt;.json describes a blob (upload
 * time, content storage, length) and blobs/&lt;hex id&gt;.bin holds its content. Blobs of the
 * {@link #DATABASE_STORAGE} storage are the application's own.
 */
final class AppBlobs implements BinaryDataSession, IBinaryDataExporter, IBinaryDataImporter, BinaryStore {
    /** The storage of blobs kept in the application database itself. */
    static final ContentStorageId DATABASE_STORAGE = ContentStorageId.fromUUID(new UUID(0, 0));

    private final AppData app;
    private final Path dir;

    AppBlobs(AppData app) {
        this.app = app;
        this.dir = app.dir("blobs");
    }

    /** The stored description of a blob. */
    static final class Meta {
        public String uploadTime;
        public UUID storageId;
        public long length;
    }

    /** A stored blob. */
    record Blob(BlobId id, Instant uploadTime, ContentStorageId storageId, long contentLength)
            implements IExportObject, IBlob {
    }

    /** A content storage, by id. */
    record Storage(ContentStorageId getId) implements IContentStorage {
    }

    /** The bytes one content storage takes. */
    record Usage(ContentStorageId getStorageId, long getSize) implements StorageSize {
        @Override
        public long getTemporarySize() {
            return 0;
        }

        @Override
        public long getExpiredSize() {
            return 0;
        }
    }

    private static String hex(BlobId id) {
        return HexFormat.of().formatHex(id.getBytes().toByteArray());
    }

    private Path content(BlobId id) {
        return dir.resolve(hex(id) + ".bin");
    }

    private Meta meta(BlobId id) {
        Path file = dir.resolve(hex(id) + ".json");
        try {
            return Files.exists(file) ? AppData.JSON.readValue(file.toFile(), Meta.class) : null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private List<Blob> blobs() {
        List<Blob> result = new ArrayList<>();
        for (String name : FileTree.files(dir)) {
            if (name.endsWith(".json")) {
                String hex = name.substring(0, name.length() - ".json".length());
                BlobId id = new BlobId(ByteString.copyFrom(HexFormat.of().parseHex(hex)));
                Meta m = meta(id);
                result.add(new Blob(id, Instant.parse(m.uploadTime), ContentStorageId.fromUUID(m.storageId), m.length));
            }
        }
        result.sort(Comparator.comparing(Blob::id));
        return result;
    }

    @Override
    public IBinaryDataExporter createExporter() {
        return this;
    }

    @Override
    public IBinaryDataImporter openImporter() {
        return this;
    }

    @Override
    public boolean isApplicationBlob(BlobId id) {
        Meta m = meta(id);
        return m != null && DATABASE_STORAGE.toUUID().equals(m.storageId);
    }

    @Override
    public List<IExportObject> export(int maxCount, BlobId afterId) {
        return blobs().stream().filter(b -> afterId == null || b.id().compareTo(afterId) > 0).limit(maxCount)
                .collect(Collectors.toList());
    }

    @Override
    public IContentFile getContent(IExportObject object) {
        Path file = content(object.id());
        return new IContentFile() {
            @Override
            public InputStream openStream() throws IOException {
                return Files.newInputStream(file);
            }

            @Override
            public void close() {
            }
        };
    }

    @Override
    public synchronized ObjectImportError importObject(IExportObject object, ByteString bytes) {
        Meta existing = meta(object.id());
        if (existing != null && (!existing.storageId.equals(object.storageId().toUUID())
                || !existing.uploadTime.equals(object.uploadTime().toString()))) {
            return ObjectImportError.METADATA_MISMATCH;
        }
        if (bytes == null) {
            return existing != null && Files.exists(content(object.id())) ? null : ObjectImportError.CONTENT_NOT_FOUND;
        }
        Meta m = new Meta();
        m.uploadTime = object.uploadTime().toString();
        m.storageId = object.storageId().toUUID();
        m.length = bytes.size();
        FileTree.write(content(object.id()), bytes.toByteArray());
        try {
            FileTree.write(dir.resolve(hex(object.id()) + ".json"), AppData.JSON.writeValueAsBytes(m));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return null;
    }

    @Override
    public void runGc(boolean gcEnabled) {
        app.update(s -> s.content.gcEnabled = gcEnabled);
        if (gcEnabled) {
            reorganizeStorage();
        }
    }

    /** Drops content files that no description refers to. */
    @Override
    public synchronized void reorganizeStorage() {
        for (String name : FileTree.files(dir)) {
            if (name.endsWith(".bin") && !Files.exists(dir.resolve(name.replaceFirst("\\.bin$", ".json")))) {
                FileTree.delete(dir.resolve(name));
            }
        }
    }

    @Override
    public boolean isStorageInUse(ContentStorageId id) {
        return blobs().stream().anyMatch(b -> b.storageId().equals(id));
    }

    @Override
    public Collection<StorageSize> getStorageSizes() {
        Map<ContentStorageId, Long> sizes = blobs().stream().collect(Collectors.groupingBy(Blob::storageId,
                LinkedHashMap::new, Collectors.summingLong(Blob::contentLength)));
        return sizes.entrySet().stream().map(e -> new Usage(e.getKey(), e.getValue())).collect(Collectors.toList());
    }

    @Override
    public boolean checkStorage(boolean asyncCheck, IObjectStoreInspector.IErrorHandler handler) {
        boolean ok = true;
        for (Blob blob : blobs()) {
            Path file = content(blob.id());
            Storage storage = new Storage(blob.storageId());
            try {
                if (!Files.exists(file)) {
                    handler.blobNotFoundInStorage(blob, storage, file.toString());
                    ok = false;
                } else if (Files.size(file) != blob.contentLength()) {
                    handler.blobLengthNotEqualMetadata(blob, storage, file.toString());
                    ok = false;
                }
            } catch (IOException e) {
                handler.blobCheckError(blob, storage, file.toString(), e);
                ok = false;
            }
        }
        return ok;
    }

    @Override
    public void close() {
    }
}
