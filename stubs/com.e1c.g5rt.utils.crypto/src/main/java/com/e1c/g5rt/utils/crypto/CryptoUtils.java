package com.e1c.g5rt.utils.crypto;

import java.security.SecureRandom;
import java.util.Base64;

import com.e1c.g5rt.bytes.ByteString;

/** Cryptographically secure random values. */
public final class CryptoUtils {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final int RANDOM_LENGTH = 32;

    private CryptoUtils() {
    }

    /** @return {@value #RANDOM_LENGTH} random bytes */
    public static ByteString generateSecureRandomBytes() {
        return ByteString.copyFrom(randomBytes(RANDOM_LENGTH));
    }

    /** @return a random, file-name safe string of 43 URL-safe Base64 characters */
    public static String generateSecureRandomString() {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(randomBytes(RANDOM_LENGTH));
    }

    static byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }
}
