package com.e1c.g5rt.blobstorage.serialization;

import com.e1c.g5rt.blobstorage.api.BlobId;
import com.e1c.g5rt.blobstorage.api.ContentStorageId;
import com.e1c.g5rt.blobstorage.api.IBinaryDataImporter;
import com.e1c.g5rt.blobstorage.api.IExportObject;
import com.e1c.g5rt.blobstorage.api.ObjectImportError;
import com.e1c.g5rt.bytes.ByteString;
import com.e1c.g5rt.utils.common.time.ITimeService;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.threeten.bp.Instant;

/**
 * Stand-in: the server's binary data reader. It reads the stream {@link BinaryDataWriter} writes and feeds each
 * object to an {@link IBinaryDataImporter}.
 */
public class BinaryDataReader {
    private static final int BATCH_SIZE = 100;

    private final IBinaryDataImporter importer;
    private final ITimeService timeService;
    private final Logger logger;

    public BinaryDataReader(IBinaryDataImporter importer, ITimeService timeService, Logger logger) {
        this.importer = importer;
        this.timeService = timeService;
        this.logger = logger;
    }

    /**
     * Imports every object of the stream. A content whose signature does not match is not imported.
     *
     * @param onBatch called with the ids of each batch of objects processed
     * @return the ids of the objects not imported, by reason; empty when all were imported
     */
    public Map<ObjectImportError, List<BlobId>> doImport(InputStream in, Consumer<List<?>> onBatch) {
        long start = timeService.currentTimeMillis();
        Map<ObjectImportError, List<BlobId>> errors = new EnumMap<>(ObjectImportError.class);
        DataInputStream data = new DataInputStream(new BufferedInputStream(in));
        int count = 0;
        try {
            if (data.readInt() != BinaryFormat.MAGIC || data.readInt() != BinaryFormat.VERSION) {
                throw new BinaryDataImportException("Not a binary data stream of a known format");
            }
            List<BlobId> batch = new ArrayList<>();
            while (data.readByte() == BinaryFormat.RECORD) {
                BlobId id = new BlobId(ByteString.copyFrom(readBytes(data, data.readInt())));
                ContentStorageId storageId = ContentStorageId.fromUUID(new UUID(data.readLong(), data.readLong()));
                Instant uploadTime = Instant.ofEpochSecond(data.readLong(), data.readInt());
                ByteString content = null;
                ObjectImportError error = null;
                if (data.readBoolean()) {
                    byte[] bytes = readBytes(data, data.readInt());
                    byte[] signature = readBytes(data, BinaryFormat.SIGNATURE_LENGTH);
                    if (Arrays.equals(signature, BinaryFormat.signature(bytes))) {
                        content = ByteString.copyFrom(bytes);
                    } else {
                        error = ObjectImportError.CONTENT_SIGNATURE_MISMATCH;
                    }
                }
                if (error == null) {
                    error = importer.importObject(new ImportedObject(id, uploadTime, storageId), content);
                }
                if (error != null) {
                    errors.computeIfAbsent(error, e -> new ArrayList<>()).add(id);
                }
                batch.add(id);
                count++;
                if (batch.size() == BATCH_SIZE) {
                    onBatch.accept(batch);
                    batch = new ArrayList<>();
                }
            }
            if (!batch.isEmpty()) {
                onBatch.accept(batch);
            }
        } catch (IOException | IllegalArgumentException e) {
            throw new BinaryDataImportException(e);
        }
        logger.info("Imported {} binary objects in {} ms, {} kinds of failure", count,
                timeService.currentTimeMillis() - start, errors.size());
        return errors;
    }

    private static byte[] readBytes(DataInputStream data, int length) throws IOException {
        byte[] bytes = data.readNBytes(length);
        if (bytes.length != length) {
            throw new EOFException("Binary data stream ends inside an object");
        }
        return bytes;
    }

    /** An object description read from the stream. */
    private record ImportedObject(BlobId id, Instant uploadTime, ContentStorageId storageId)
            implements IExportObject {
    }
}
