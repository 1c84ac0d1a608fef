/*
 * Single static helper that hashes a string into 32 lower-case hex characters.
 */
package com.ixnera.idai.pa.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

    /**
     * Lower-case hex MD5 of the string's UTF-8 bytes, used to sign every backend request.
     */
    public static String stringToMD5(String string) {
        byte[] hash;
        try {
            // Java platforms must support MD5 and UTF-8, so neither checked exception can occur in
            // practice, and both are rethrown unchecked.
            hash = MessageDigest.getInstance("MD5").digest(string.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        StringBuilder hex = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            // Masking with 0xff turns the signed byte into 0 to 255, so the format always writes
            // two digits. For example, byte -1 becomes ff.
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
