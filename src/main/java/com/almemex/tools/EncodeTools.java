/*
 * Both public methods pass an algorithm name to one private digest helper, so MD5 gives 32 hex
 * characters and SHA-1 gives 40.
 */
package com.almemex.tools;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Digests of a string's UTF-8 bytes as lowercase hex, for the request sign.
 */
public class EncodeTools {
    public static String stringToMD5(String string) {
        return digest("MD5", string);
    }

    public static String SHA1(String string) {
        return digest("SHA-1", string);
    }

    private static String digest(String algorithm, String string) {
        try {
            byte[] hash = MessageDigest.getInstance(algorithm).digest(string.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                // Masking with 0xff turns a negative byte such as -1 into 255, printed ff. %02x
                // pads 10 to 0a, so every byte takes two characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must supply MD5 and SHA-1, so this path is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
