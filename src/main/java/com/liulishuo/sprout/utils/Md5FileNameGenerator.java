/*
 * Turns a string into the lowercase hex text of its MD5 digest: 32 characters for the 16-byte
 * hash.
 */
package com.liulishuo.sprout.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5FileNameGenerator {
    private static final String ALGORITHM = "MD5";

    public static String md5(String s) {
        // getBytes uses the platform default charset; the result is null if the digest could not
        // be computed.
        return toHex(digest(s.getBytes()));
    }

    private static String toHex(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        StringBuilder md5 = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            int v = b & 0xFF;
            // Pads single-digit values so each byte yields two characters, e.g. 0x0A gives "0a",
            // not "a".
            if (v < 0x10) {
                md5.append("0");
            }
            md5.append(Integer.toHexString(v));
        }
        return md5.toString();
    }

    private static byte[] digest(byte[] bytes) {
        byte[] digest = null;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance(ALGORITHM);
            messageDigest.update(bytes);
            digest = messageDigest.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return digest;
    }
}
