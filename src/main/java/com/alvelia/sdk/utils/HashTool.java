/*
 * Hashes text for request signing: md5 digests the string's UTF-8 bytes and writes every byte as
 * two lower-case hex digits, giving 32 characters.
 */
package com.alvelia.sdk.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 签名工具
 */
public class HashTool {

    /**
     * Lower-case 32-digit hex MD5 of the string's UTF-8 bytes.
     */
    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder buf = new StringBuilder();
            for (byte b : digest) {
                // %02x prints a negative byte as its unsigned value, so byte -1 gives "ff" and
                // byte 5 gives "05".
                buf.append(String.format("%02x", b));
            }
            return buf.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
