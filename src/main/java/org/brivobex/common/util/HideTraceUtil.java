/*
 * Hashing, random and decoding helpers for the query flow: 128-bit random numbers from one shared
 * SecureRandom, md5 handed to MD5Util, sha256 as lowercase hex, and turning a big integer's bytes
 * back into UTF-8 text.
 */
package org.brivobex.common.util;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import app.util.ByteUtils;

public class HideTraceUtil {
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * The result lies in [0, 2^128) and can have fewer than 128 significant bits.
     */
    public static BigInteger getRandomBigInterWith128Bits() {
        return new BigInteger(128, RANDOM);
    }

    public static String md5Encrypt32Lower(String value) {
        return MD5Util.md5Encrypt32Lower(value);
    }

    /**
     * 小写十六进制的sha256（UTF-8）
     */
    public static String sha256(String value) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            return ByteUtils.toHex(sha.digest(value.getBytes(StandardCharsets.UTF_8)), false);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * 将属性的大整数还原为文本：数值的无符号字节按UTF-8解码，非法UTF-8抛出IOException
     */
    public static String Bigint2String(BigInteger value) throws IOException {
        byte[] bytes = value.toByteArray();
        // toByteArray adds a sign byte of zero when the top bit is set, e.g. 200 gives {0, -56},
        // and that byte is skipped so only the value's own bytes are decoded; zero gives {0}, of
        // length 1, which is kept and decodes to one NUL character.
        int start = bytes.length > 1 && bytes[0] == 0 ? 1 : 0;
        return StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes, start, bytes.length - start))
                .toString();
    }
}
