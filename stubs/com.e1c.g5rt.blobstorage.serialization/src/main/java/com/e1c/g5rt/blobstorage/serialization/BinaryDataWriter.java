package com.e1c.g5rt.blobstorage.serialization;

import com.e1c.g5rt.blobstorage.api.BlobId;
import com.e1c.g5rt.blobstorage.api.IContentFile;
import com.e1c.g5rt.blobstorage.api.IExportObject;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in: the server's binary data writer. It serializes blob descriptions and their content into one stream
 * that {@link BinaryDataReader} reads back. Closing the writer ends the stream but leaves the underlying stream
 * open.
 */
public class BinaryDataWriter implements AutoCloseable {
    private final DataOutputStream out;
    private final List<BlobId> unavailable = new ArrayList<>();

    public BinaryDataWriter(OutputStream out) {
        this.out = new DataOutputStream(new BufferedOutputStream(out));
        io(() -> {
            this.out.writeInt(BinaryFormat.MAGIC);
            this.out.writeInt(BinaryFormat.VERSION);
        });
    }

    /**
     * Writes one object, with its content when {@code content} is given and readable. An object whose content cannot
     * be read is written without it and listed by {@link #getUnavailableBlobs()}.
     */
    public void write(IExportObject object, IContentFile content) {
        byte[] bytes = null;
        if (content != null) {
            try (InputStream in = content.openStream()) {
                bytes = in.readAllBytes();
            } catch (IOException | RuntimeException e) {
                unavailable.add(object.id());
            }
        }
        byte[] data = bytes;
        io(() -> {
            byte[] id = object.id().getBytes().toByteArray();
            out.writeByte(BinaryFormat.RECORD);
            out.writeInt(id.length);
            out.write(id);
            out.writeLong(object.storageId().toUUID().getMostSignificantBits());
            out.writeLong(object.storageId().toUUID().getLeastSignificantBits());
            out.writeLong(object.uploadTime().getEpochSecond());
            out.writeInt(object.uploadTime().getNano());
            out.writeBoolean(data != null);
            if (data != null) {
                out.writeInt(data.length);
                out.write(data);
                out.write(BinaryFormat.signature(data));
            }
        });
    }

    /** @return the blobs whose content could not be read */
    public List<BlobId> getUnavailableBlobs() {
        return List.copyOf(unavailable);
    }

    @Override
    public void close() {
        io(() -> {
            out.writeByte(BinaryFormat.END);
            out.flush();
        });
    }

    private static void io(IoAction action) {
        try {
            action.run();
        } catch (IOException e) {
            throw new BinaryDataExportException(e);
        }
    }

    /** A write step that may fail with an IOException. */
    private interface IoAction {
        void run() throws IOException;
    }
}
