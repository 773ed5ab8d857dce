/*
 * Hashes passwords with PBKDF2-HMAC-SHA256 and checks them against stored strings. hash takes a
 * new random 16-byte salt and packs the iteration count, salt and derived key into one string.
 * verify splits that string, derives again with the stored salt and count, and compares the keys.
 * Both methods go through derive.
 */
package com.belvavex.utils;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * PBKDF2 hashes stored as "pbkdf2$iterations$salt$hash", salt and hash in Base64.
 */
public final class PasswordHasher {
    private static final String ALGORITHM = "PBKDF2WithHmacSHA256";
    private static final int ITERATIONS = 120_000;
    private static final SecureRandom RANDOM = new SecureRandom();

    private PasswordHasher() {
    }

    public static String hash(String plain) {
        // A new salt on each call means the same password gives a different stored string every
        // time.
        byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        Base64.Encoder encoder = Base64.getEncoder();
        return "pbkdf2$" + ITERATIONS + "$" + encoder.encodeToString(salt) + "$"
                + encoder.encodeToString(derive(plain, salt, ITERATIONS));
    }

    /**
     * Returns false, and never throws, for a null or malformed input.
     */
    public static boolean verify(String plain, String stored) {
        try {
            String[] parts = stored.split("\\$");
            if (parts.length != 4 || !"pbkdf2".equals(parts[0])) {
                return false;
            }
            Base64.Decoder decoder = Base64.getDecoder();
            byte[] expected = decoder.decode(parts[3]);
            // The iteration count comes from the stored string, so hashes made with another
            // ITERATIONS value still verify.
            byte[] actual = derive(plain, decoder.decode(parts[2]), Integer.parseInt(parts[1]));
            // MessageDigest.isEqual compares every byte rather than stopping at the first
            // difference.
            return MessageDigest.isEqual(expected, actual);
        } catch (RuntimeException e) {
            return false;
        }
    }

    private static byte[] derive(String plain, byte[] salt, int iterations) {
        try {
            // A 256-bit key length gives a 32-byte derived hash.
            PBEKeySpec spec = new PBEKeySpec(plain.toCharArray(), salt, iterations, 256);
            return SecretKeyFactory.getInstance(ALGORITHM).generateSecret(spec).getEncoded();
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException("No se pudo calcular el hash de la contrasena.", e);
        }
    }
}
