package com.e1c.g5rt.bytes;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HexFormat;

/** An immutable sequence of bytes. */
public final class ByteString {
    private final byte[] bytes;

    private ByteString(byte[] bytes) {
        this.bytes = bytes;
    }

    /**
     * @param bytes the bytes, copied
     * @return the byte string
     */
    public static ByteString copyFrom(byte[] bytes) {
        return new ByteString(bytes.clone());
    }

    /**
     * Reads the stream to its end; does not close it.
     *
     * @throws IOException on a read failure
     */
    public static ByteString readFrom(InputStream in) throws IOException {
        return new ByteString(in.readAllBytes());
    }

    /** @return the number of bytes */
    public int size() {
        return bytes.length;
    }

    /** @return the bytes from {@code begin} (inclusive) to {@code end} (exclusive) */
    public ByteString substring(int begin, int end) {
        if (begin < 0 || end > bytes.length || begin > end) {
            throw new IndexOutOfBoundsException("[" + begin + ", " + end + ") of " + bytes.length);
        }
        return new ByteString(Arrays.copyOfRange(bytes, begin, end));
    }

    /** @return a copy of the bytes */
    public byte[] toByteArray() {
        return bytes.clone();
    }

    /** @return a new stream over the bytes */
    public InputStream newInput() {
        return new ByteArrayInputStream(bytes);
    }

    /** Writes the bytes to the stream. */
    public void writeTo(OutputStream out) throws IOException {
        out.write(bytes);
    }

    /** @return the bytes as lower-case hex */
    public String toHexString() {
        return HexFormat.of().formatHex(bytes);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ByteString other && Arrays.equals(bytes, other.bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    @Override
    public String toString() {
        return "ByteString[" + toHexString() + "]";
    }
}
