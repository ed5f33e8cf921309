/*
 * Applies an XOR mask that undoes itself: running xorMask a second time with the same mask
 * restores the input. OtParty depends on this to mask and then unmask SM2 ciphertext.
 */
package seldaNix;

public class MaskUtil {
    // 保留前65字节（椭圆曲线点）不变，其余字节与掩码及下标异或
    public static byte[] xorMask(byte[] src, byte[] mask) {
        int pointLen = 65;
        byte[] srcPoint = new byte[pointLen];
        // The input must have at least 65 bytes; a shorter one makes this size negative and
        // throws.
        byte[] srcData = new byte[src.length - pointLen];
        System.arraycopy(src, 0, srcPoint, 0, srcPoint.length);
        System.arraycopy(src, pointLen, srcData, 0, srcData.length);
        // Input of exactly 65 bytes, or an empty or null mask, returns the same src array.
        if (srcData == null || srcData.length == 0 || mask == null || mask.length == 0) {
            return src;
        }
        byte[] out = new byte[srcData.length];
        for (int i = 0; i < srcData.length; ++i) {
            // Example: with a 2-byte mask, byte 3 becomes srcData[3]^mask[1]^3, and the index term
            // repeats every 256 bytes.
            out[i] = (byte) (srcData[i] ^ mask[i % mask.length] ^ (i & 0xff));
        }
        byte[] out2 = new byte[srcPoint.length + out.length];
        System.arraycopy(srcPoint, 0, out2, 0, srcPoint.length);
        System.arraycopy(out, 0, out2, srcPoint.length, out.length);

        return out2;
    }
}
