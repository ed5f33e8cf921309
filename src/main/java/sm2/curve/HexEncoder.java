/*
 * Both methods pass their bytes straight to Sm3Hasher and return its digest as raw bytes or hex
 * text; encodeHex hands digestHex the negation of isLowerCase.
 */
package sm2.curve;

import digest.Sm3Hasher;

/**
 * HexEncoder
 */
public class HexEncoder {
    /**
     * encodeBytes
     *
     * @param bytes
     * @return
     */
    public static byte[] encodeBytes(byte[] bytes) throws Exception {
        return Sm3Hasher.digest(bytes);
    }

    /**
     * encodeHex
     *
     * @param bytes
     * @return
     */
    public static String encodeHex(byte[] bytes, boolean isLowerCase) throws Exception {
        return Sm3Hasher.digestHex(bytes, !isLowerCase);
    }

}
