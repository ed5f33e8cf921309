/*
 * Returns the MD5 digest of the UTF-8 bytes as 32 lowercase hex characters;
 * NoSuchAlgorithmException becomes IllegalStateException, since every Java platform must supply
 * MD5.
 */
package org.brivobex.common.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import app.util.ByteUtils;

public class MD5Util {

    /**
     * 32位小写md5（UTF-8）
     */
    public static String md5Encrypt32Lower(String value) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            return ByteUtils.toHex(md5.digest(value.getBytes(StandardCharsets.UTF_8)), false);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
