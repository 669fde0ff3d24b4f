/*
 * Static helpers: md5 feeds generateToken, and the flEncryptStream pair share one XOR routine, so
 * running it twice with the same key gives back the input.
 */
package com.evvemex.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hashes, the request token and the stream cipher of the BLE password.
 */
public class EncryptHelper {

    /**
     * @return the lower-case hex MD5 of the UTF-8 text
     */
    public static String md5(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            return StringHelper.toHexString(digest.digest(text.getBytes(StandardCharsets.UTF_8))).toLowerCase();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this branch is not expected to run; it is
            // turned into an unchecked error rather than declared.
            throw new IllegalStateException(e);
        }
    }

    /**
     * A token that proves the key without sending it: "id.timestamp.md5(id + timestamp + key)".
     * The server recomputes the hash with the key it keeps for the id.
     */
    public static String generateToken(String id, String key) {
        String timestamp = String.valueOf(System.currentTimeMillis());
        return id + "." + timestamp + "." + md5(id + timestamp + key);
    }

    /**
     * XORs the data with a key stream drawn from the key bytes; the same call undoes it.
     */
    public static byte[] flEncryptStream(byte[] data, byte[] key) {
        byte[] result = new byte[data.length];
        int state = 0x5a;
        // The whole key is folded into the starting state first, so each key gives its own stream;
        // with an empty key the state keeps its start value, and the loop then throws
        // ArithmeticException from i % 0 whenever data is not empty.
        for (byte k : key) state = (state * 31 + (k & 0xff)) & 0xff;
        for (int i = 0; i < data.length; i++) {
            state = (state * 73 + (key[i % key.length] & 0xff) + 41) & 0xff;
            result[i] = (byte) (data[i] ^ state);
        }
        return result;
    }

    public static byte[] flDecryptStream(byte[] data, byte[] key) {
        return flEncryptStream(data, key);
    }
}
