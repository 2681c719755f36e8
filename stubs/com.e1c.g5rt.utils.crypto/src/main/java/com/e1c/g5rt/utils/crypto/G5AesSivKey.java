package com.e1c.g5rt.utils.crypto;

import java.util.Arrays;
import java.util.Base64;

/** An AES-SIV key: two 256-bit AES keys, serialized as Base64. */
public final class G5AesSivKey {
    private static final int LENGTH = 64;
    private final byte[] key;

    private G5AesSivKey(byte[] key) {
        if (key.length != LENGTH) {
            throw new IllegalArgumentException("An AES-SIV key has " + LENGTH + " bytes, not " + key.length);
        }
        this.key = key;
    }

    /** @return a new random key */
    public static G5AesSivKey generate() {
        return new G5AesSivKey(CryptoUtils.randomBytes(LENGTH));
    }

    /**
     * @param s the text made by {@link #serializeToString()}
     * @return the key
     * @throws IllegalArgumentException if the text is no key
     */
    public static G5AesSivKey deserializeFromString(String s) {
        return new G5AesSivKey(Base64.getDecoder().decode(s));
    }

    /** @return the key as Base64 text */
    public String serializeToString() {
        return Base64.getEncoder().encodeToString(key);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof G5AesSivKey other && Arrays.equals(key, other.key);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(key);
    }

    @Override
    public String toString() {
        return "G5AesSivKey[***]";
    }
}
