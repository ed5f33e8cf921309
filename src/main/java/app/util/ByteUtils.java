/*
 * Static helpers for byte arrays and hex text: hex encoding and decoding, XOR masking, fixed-width
 * integer packing in either byte order, bit and byte reversal, slicing, splitting and joining, and
 * a Newton-method integer root over BigDecimal. No fields are kept. insertAt with a non-negative
 * index and randomize write into the array they are given, while the other builders return new
 * arrays. tail, split and concat are built on copyRange and insertAt, so the null and clamping
 * rules of those two carry over to them.
 */
package app.util;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ByteUtils {

    /**
     * 判断字符串是否为空
     *
     * @param string
     * @return
     */
    public static boolean isEmpty(String string) {
        // Only null and the zero-length string count as empty; a string of spaces does not.
        return (null == string) || (string.equals(""));
    }

    /**
     * 判断字节数组是否为空
     *
     * @param bytes
     * @return
     */
    public static boolean isEmpty(byte[] bytes) {
        // Null and zero-length arrays both count as empty, which is how reverse comes to return
        // null for either.
        return (null == bytes) || (0 >= bytes.length);
    }


    /**
     * 字节转字符串 [0x00]：00
     *
     * @param data          原始内容
     * @param isUpper       大/小写，true表示大写，false表示小写
     * @return
     */
    public static String toHex(byte[] data, boolean isUpper) {
        // Each byte becomes exactly two hex digits. Formatter treats a negative byte as unsigned,
        // so (byte) 0xC0, that is -64, prints as C0 or c0. An empty array gives an empty string.
        StringBuilder sb = new StringBuilder();
        String fmt;
        for (byte b : data) {
            if (isUpper) {
                fmt = "%02X";
            } else {
                fmt = "%02x";
            }
            sb.append(String.format(fmt, b));
        }
        return sb.toString();
    }


    /**
     * 获取十六进制字符对应的字节值
     *
     * @param hexChar
     * @return
     */
    public static int hexDigitValue(byte hexChar) {
        // Maps one ASCII hex digit to 0..15. For example, 'B' (66) minus ('A' - 10 = 55) gives 11.
        // Any other byte, including spaces and signs, silently yields 0 instead of failing.
        if ('0' <= hexChar && hexChar <= '9') {
            return hexChar - '0';
        } else if ('A' <= hexChar && hexChar <= 'F') {
            return hexChar - ('A' - 10);
        } else if ('a' <= hexChar && hexChar <= 'f') {
            return hexChar - ('a' - 10);
        }

        return 0x00;
    }


    /**
     * 字符串型十六进制数转字节数组
     *
     * @param value
     * @return
     */
    public static byte[] fromHex(String value) {
        // Two characters make one byte, so the input must have an even length. With an odd length,
        // the last pass reads chars[i + 1] past the end and throws ArrayIndexOutOfBoundsException.
        byte[] dst = new byte[value.length() / 2];

        byte[] chars = value.getBytes();
        for (int i = 0; i < value.length(); i += 2) {
            int ii = hexDigitValue(chars[i]);
            int jj = hexDigitValue(chars[i + 1]);
            // The first digit fills the high nibble, so "3f" gives (3 << 4) | 15 = 0x3F.
            byte b = (byte) ((ii << 4) | jj);
            dst[i / 2] = b;
        }

        return dst;
    }


    /**
     * BYTE数据异或
     *
     * @param data
     * @param key
     * @return
     */
    public static byte[] xor(byte[] data, byte[] key) {
        // The key repeats across the data by index modulo its length: 3 data bytes with key {0x0F,
        // 0xF0} are XORed with 0x0F, 0xF0, 0x0F. An empty key throws ArithmeticException as soon
        // as data has a byte. XORing the result again with the same key restores the data.
        byte[] result = new byte[data.length];
        for (int fromIndex = 0; fromIndex < data.length; fromIndex++) {
            byte keyByte = key[fromIndex % key.length];
            result[fromIndex] = (byte) (data[fromIndex] ^ keyByte);
        }

        return result;
    }

    public static byte[] xor(byte[] data, byte key) {
        // Applies the one key byte to every data byte into a new array, leaving data unchanged.
        byte[] result = new byte[data.length];
        for (int fromIndex = 0; fromIndex < data.length; fromIndex++) {
            result[fromIndex] = (byte) (data[fromIndex] ^ key);
        }

        return result;
    }

    /**
     * 将short型转换成byte数据，大端模式（高位在前，低位在后），也可选择NetworkByteOrder
     *
     * @param value
     * @return
     */
    public static byte[] shortToBytes(short value, boolean isLittleEndian) {
        // The flag alone sets the order: 0x1234 gives {0x12, 0x34} when false and {0x34, 0x12}
        // when true. Shifting a negative short sign-extends, but the 0xFF masks keep only the
        // wanted byte.
        byte[] array = new byte[2];

        int i = 0;
        if (isLittleEndian) {
            array[i++] = (byte) (value & 0xFF);
            array[i++] = (byte) ((value >> 8) & 0xFF);
        } else {
            array[i++] = (byte) ((value >> 8) & 0xFF);
            array[i++] = (byte) (value & 0xFF);
        }
        return array;
    }

    /**
     * 将Int型转换成byte数据，大端模式（高位在前，低位在后）
     *
     * @param value
     * @return
     */
    public static byte[] intToBytes(int value, boolean isLittleEndian) {
        // Same layout rule as shortToBytes over four bytes: 0x01020304 becomes {01, 02, 03, 04}
        // big-endian and {04, 03, 02, 01} little-endian.
        byte[] array = new byte[4];

        int i = 0;
        if (isLittleEndian) {
            array[i++] = (byte) (value & 0xFF);
            array[i++] = (byte) ((value >> 8) & 0xFF);
            array[i++] = (byte) ((value >> 16) & 0xFF);
            array[i++] = (byte) ((value >> 24) & 0xFF);
        } else {
            array[i++] = (byte) ((value >> 24) & 0xFF);
            array[i++] = (byte) ((value >> 16) & 0xFF);
            array[i++] = (byte) ((value >> 8) & 0xFF);
            array[i++] = (byte) (value & 0xFF);
        }
        return array;
    }

    public static byte[] intsToBytes(int[] array, boolean isLittleEndian) {
        // Each int takes four bytes at offset i * 4. The buffer is sized exactly, so insertAt
        // always fits, writes in place and never returns null here.
        byte[] data = new byte[4 * array.length];

        for (int i = 0; i < array.length; i++) {
            byte[] element = intToBytes(array[i], isLittleEndian);
            insertAt(data, i * 4, element);
        }
        return data;
    }


    /**
     * 将Long型转换成byte数据，大端模式（高位在前，低位在后），也可选择NetworkByteOrder
     *
     * @param value
     * @return
     */
    public static byte[] longToBytes(long value, boolean isLittleEndian) {
        byte[] array = new byte[8];

        int i = 0;
        if (isLittleEndian) {
            array[i++] = (byte) (value & 0xFF);
            array[i++] = (byte) ((value >> 8) & 0xFF);
            array[i++] = (byte) ((value >> 16) & 0xFF);
            array[i++] = (byte) ((value >> 24) & 0xFF);
            array[i++] = (byte) ((value >> 32) & 0xFF);
            array[i++] = (byte) ((value >> 40) & 0xFF);
            array[i++] = (byte) ((value >> 48) & 0xFF);
            array[i++] = (byte) ((value >> 56) & 0xFF);
        } else {
            array[i++] = (byte) ((value >> 56) & 0xFF);
            array[i++] = (byte) ((value >> 48) & 0xFF);
            array[i++] = (byte) ((value >> 40) & 0xFF);
            array[i++] = (byte) ((value >> 32) & 0xFF);
            array[i++] = (byte) ((value >> 24) & 0xFF);
            array[i++] = (byte) ((value >> 16) & 0xFF);
            array[i++] = (byte) ((value >> 8) & 0xFF);
            array[i++] = (byte) (value & 0xFF);
        }
        return array;
    }


    /**
     * 将byte数组转换成Short数值
     *
     * @param array
     * @param isLittleEndian
     * @return
     */
    public static short bytesToShort(byte[] array, boolean isLittleEndian) {
        // Reads only array[0] and array[1]; extra bytes are ignored and a shorter array throws.
        // The cast to short keeps the sign, so {0xFF, 0xFE} big-endian gives -2.
        short value = 0;
        if (isLittleEndian) {
            value = (short) (((array[1] & 0xFF) << 8) | (array[0] & 0xFF));
        } else {
            value = (short) (((array[0] & 0xFF) << 8) | (array[1] & 0xFF));
        }
        return value;
    }

    /**
     * 将byte数组转换成Int数值
     *
     * @param array
     * @param isLittleEndian
     * @return
     */
    public static int bytesToInt(byte[] array, boolean isLittleEndian) {
        // Inverse of intToBytes with the same flag: {0x00, 0x00, 0x01, 0x02} big-endian gives 258.
        // Only the first four bytes are read.
        int value = 0;
        if (isLittleEndian) {
            value = ((array[3] & 0xFF) << 24) | ((array[2] & 0xFF) << 16) | ((array[1] & 0xFF) << 8) | (array[0] & 0xFF);
        } else {
            value = ((array[0] & 0xFF) << 24) | ((array[1] & 0xFF) << 16) | ((array[2] & 0xFF) << 8) | (array[3] & 0xFF);
        }
        return value;
    }


    /**
     * 将byte数组转换成Long数值
     *
     * @param array
     * @param isLittleEndian
     * @return
     */
    public static long bytesToLong(byte[] array, boolean isLittleEndian) {
        long value = 0;

        if (isLittleEndian) {
            // Builds the high four bytes first, shifts them up by 32, then ORs in the low four.
            // The high half may sign-extend when widened to long, but the shift pushes those bits
            // out. The low half needs the long mask 0xFFFFFFFFL so that a set top bit does not
            // fill the high half with ones.
            value = (((array[7] & 0xFF) << 24) | ((array[6] & 0xFF) << 16) | ((array[5] & 0xFF) << 8) | (array[4] & 0xFF)) & 0xFFFFFFFF;
            value <<= 32;
            value |= (((array[3] & 0xFF) << 24) | ((array[2] & 0xFF) << 16) | ((array[1] & 0xFF) << 8) | (array[0] & 0xFF)) & 0xFFFFFFFFL;
        } else {
            value = (((array[0] & 0xFF) << 24) | ((array[1] & 0xFF) << 16) | ((array[2] & 0xFF) << 8) | (array[3] & 0xFF)) & 0xFFFFFFFF;
            value <<= 32;
            value |= (((array[4] & 0xFF) << 24) | ((array[5] & 0xFF) << 16) | ((array[6] & 0xFF) << 8) | (array[7] & 0xFF)) & 0xFFFFFFFFL;
        }
        return value;
    }


    /**
     * 将字节排序反转
     *
     * @param array
     * @return
     */
    public static byte[] reverse(byte[] array) {
        // Returns null rather than an empty array for null or empty input; otherwise a new
        // reversed copy, so {1, 2, 3} becomes {3, 2, 1}.
        if (isEmpty(array)) return null;

        byte[] temp = new byte[array.length];

        for (int i = (array.length - 1); i >= 0; i--) {
            temp[array.length - 1 - i] = array[i];
        }
        return temp;
    }

    /**
     * (unsafe) 随机化填充（必须在之前分配空间）
     *
     * @param array
     */
    public static void randomize(byte[] array) {
        new Random().nextBytes(array);
    }

    /**
     * 在指定下标处写入数据
     *
     * @param src
     * @param index         小于0时，追加到末尾
     * @param changeContent 写入的内容
     * @return 返回被改变之后的数组，超出长度则返回null
     */
    public static byte[] insertAt(byte[] src, int index, byte[] changeContent) {
        // A negative index means append: a new array of length src.length + changeContent.length
        // is returned and src is left untouched. A non-negative index overwrites src itself and
        // returns that same array. If the content would run past the end, as with index 2 and 3
        // bytes into a 4-byte src, nothing is written and null is returned.
        byte[] result = null;
        if (0 > index) {
            result = new byte[src.length + changeContent.length];
            System.arraycopy(src, 0, result, 0, src.length);
            System.arraycopy(changeContent, 0, result, src.length, changeContent.length);
            return result;
        }
        if (index + changeContent.length > src.length)
            return null;

        System.arraycopy(changeContent, 0, src, index, changeContent.length);
        return src;
    }

    /**
     * 在指定下标处写入数据的一部分
     *
     * @param src
     * @param index
     * @param changeContent
     * @param fromIndex     第一个下标
     * @param flen          字节长度
     * @return 返回被改变之后的数组, 无法变化则返回null
     */
    public static byte[] insertAt(byte[] src, int index, byte[] changeContent, int fromIndex, int flen) {
        // Same rules as the three-argument insertAt, except that only flen bytes of changeContent,
        // starting at fromIndex, are written or appended.
        byte[] result = null;
        if (0 > index) {
            result = new byte[src.length + flen];
            System.arraycopy(src, 0, result, 0, src.length);
            System.arraycopy(changeContent, fromIndex, result, src.length, flen);
            return result;
        }
        if (index + flen > src.length)
            return null;

        System.arraycopy(changeContent, fromIndex, src, index, flen);
        return src;
    }


    /**
     * 在指定下标处写入单个字节
     *
     * @param src
     * @param index
     * @return 返回被改变之后的数组
     */
    public static byte[] insertAt(byte[] src, int index, byte change) {
        // Wraps the byte in a one-element array, so index -1 grows src by one; split uses this to
        // add its terminator.
        return insertAt(src, index, new byte[]{change});
    }


    /**
     * 获取第一个下标之后的数组
     *
     * @param src
     * @param fromIndex
     * @return
     */
    public static byte[] tail(byte[] src, int fromIndex) {
        // Everything from fromIndex to the end, or null when fromIndex is at or past the end.
        return copyRange(src, fromIndex, src.length - fromIndex);
    }

    /**
     * 获取byte数组指定范围之内字节内容
     *
     * @param src
     * @param fromIndex
     * @param len
     * @return
     */
    public static byte[] copyRange(byte[] src, int fromIndex, int len) {
        // Nothing left to copy (fromIndex >= src.length) gives null. A len beyond what remains is
        // clamped, so a 5-byte src with fromIndex 3 and len 10 copies 2 bytes. A len of 0 gives an
        // empty array, which is how split produces its empty fields.
        int leftLen;
        if (0 >= (leftLen = (src.length - fromIndex)))
            return null;

        // 超出长度
        if (len >= leftLen)
            len = leftLen;

        byte[] result = new byte[len];
        System.arraycopy(src, fromIndex, result, 0, len);
        return result;
    }


    /**
     * n次方根函数
     *
     * @param value
     * @param radix
     * @param n
     * @return
     */
    public static BigInteger nthRoot(String value, int radix, int n, int scale) {

        // Parses value in the given radix, then refines a guess with Newton's method until two
        // successive estimates differ by at most 10^-scale, and truncates the last estimate toward
        // zero. For 27 with n = 3, the guess starts at 27 / 3 = 9 and the first step gives 9 + (27
        // - 729) / (3 * 81), about 6.11.
        BigInteger num = new BigInteger(value, radix);

        //f(k+1) = f(k) + (y - f(k)^n) / (n * f(k)^(n-1))
        // The first guess is at least 1, so a value below n does not start at the zero that ends
        // the loop at once.
        BigDecimal en = new BigDecimal(num.divide(new BigInteger(n + "")).max(BigInteger.ONE));
        BigDecimal fkpre = BigDecimal.ZERO;

        // 求精
        BigDecimal scalef = new BigDecimal("0.1");
        // Shrinks the tolerance from 0.1 by a factor of ten on each pass, so scale = 3 gives
        // 0.001; a scale of 1 or less leaves it at 0.1.
        for (int i = 1; i < scale; i++) {
            scalef = scalef.divide(BigDecimal.TEN, i + 1, BigDecimal.ROUND_HALF_EVEN);
        }

        BigDecimal bigy = new BigDecimal(num);
        BigDecimal bign = new BigDecimal(n);
        while (en.subtract(fkpre).abs().compareTo(scalef) > 0) {
            fkpre = en;

            BigDecimal p1 = bigy.subtract(en.pow(n));
            BigDecimal p2 = bign.multiply(en.pow(n - 1));

            // Each correction is divided to scale decimal places with half-even rounding, so the
            // estimate keeps that many places from one step to the next.
            en = en.add(p1.divide(p2, scale, BigDecimal.ROUND_HALF_EVEN));
        }

        return en.toBigInteger();
    }


    /**
     * Short型字节反转
     *
     * @param value
     * @return
     */
    public static short reverseBytes(short value) {
        // Swaps the two bytes, so 0x1234 becomes 0x3412. The mask after >> 8 drops the sign
        // extension of negative values.
        return (short) (((value & 0xFF) << 8) | ((value >> 8) & 0xFF));
    }

    /**
     * Int型字节反转
     *
     * @param value
     * @return
     */
    public static int reverseBytes(int value) {
        // Reverses byte order end to end, so 0x11223344 becomes 0x44332211.
        return ((value & 0xFF) << 24) | (((value >> 8) & 0xFF) << 16) | (((value >> 16) & 0xFF) << 8) | (((value >> 24) & 0xFF));
    }


    public static byte reverseBits(byte value) {
        // Mirrors the eight bits of one byte: bit 0 moves to bit 7 and so on, so 0x01 becomes 0x80
        // (-128) and 0x0F becomes 0xF0. Each term keeps a single bit after its shift, so the sign
        // extension of a negative byte does not leak in.
        return (byte) ((((value >> 0) & 0x01) << 7)
                | (((value >> 1) & 0x01) << 6)
                | (((value >> 2) & 0x01) << 5)
                | (((value >> 3) & 0x01) << 4)
                | (((value >> 4) & 0x01) << 3)
                | (((value >> 5) & 0x01) << 2)
                | (((value >> 6) & 0x01) << 1)
                | (((value >> 7) & 0x01))
        );
    }

    /**
     * Short型按字节反转位序
     *
     * @param value
     * @return
     */
    public static short reverseBits(short value) {
        // Mirrors the bits inside each byte but keeps the bytes where they are, so 0x0102 becomes
        // 0x8040, not the full 16-bit mirror. The & 0xFF after each reverseBits call strips the
        // sign of the returned byte before it is shifted.
        return (short) (((reverseBits((byte) ((value >> 8) & 0xFF)) & 0xFF) << 8)
                | (reverseBits((byte) (value & 0xFF)) & 0xFF)
        );
    }

    /**
     * Int型按字节反转位序
     *
     * @param value
     * @return
     */
    public static int reverseBits(int value) {
        // Same per-byte mirroring over four bytes, so 0x00000001 becomes 0x00000080.
        return ((reverseBits((byte) ((value >> 24) & 0xFF)) & 0xFF) << 24)
                | ((reverseBits((byte) ((value >> 16) & 0xFF)) & 0xFF) << 16)
                | ((reverseBits((byte) ((value >> 8) & 0xFF)) & 0xFF) << 8)
                | (reverseBits((byte) (value & 0xFF)) & 0xFF);
    }

    /**
     * byte数组中某个值的下标
     *
     * @param src
     * @param fromIndex 第一个下标
     * @param value     某个值
     * @return
     */
    public static int indexOf(byte[] src, int fromIndex, byte value) {
        // Linear scan from fromIndex, giving -1 when the value is absent or fromIndex is at or
        // past the end.
        for (int i = fromIndex; i < src.length; i++) {
            if (src[i] == value)
                return i;
        }

        return -1;
    }

    /**
     * 分割函数
     *
     * @param src
     * @param token 分隔符
     * @return
     */
    public static List<byte[]> split(byte[] src, byte token) {
        // 结尾追加
        src = insertAt(src, -1, token);

        // src now refers to a new copy with one extra token at the end, so the caller's array is
        // untouched and every indexOf below finds a token. For {1, 0, 0, 2} split on 0, the loop
        // sees {1, 0, 0, 2, 0} and yields {1}, {} and {2}. An empty input yields one empty array.
        int i, fromIndex = 0, sublen;
        List<byte[]> result = new ArrayList<>();

        while (fromIndex < src.length) {
            // 分隔符位置
            i = indexOf(src, fromIndex, token);
            // 如果子数据长度
            sublen = i - fromIndex;

            byte[] sublist = copyRange(src, fromIndex, sublen);
            result.add(sublist);

            // 第一个分隔符的后面作为起始下标
            fromIndex = i + 1;
        }

        return result;
    }


    /**
     * 随机获取輸入数据中的数据
     *
     * @param src
     * @param len
     * @return
     */
    public static byte[] randomSample(byte[] src, int len) {
        // Draws len bytes with replacement, so the same position can be picked more than once. An
        // empty src with len above 0 makes nextInt throw IllegalArgumentException.
        byte[] result = new byte[len];

        Random random = new Random();
        for (int i = 0; i < len; i++) {
            result[i] = src[random.nextInt(src.length)];
        }

        return result;
    }


    /**
     * @param src           源数组
     * @param startPosition 起始下标
     */
    public static String[] subArray(String[] src, int startPosition) {
        return subArray(src, startPosition, src.length);
    }

    /**
     * @param src        源数组
     * @param startIndex 起始下标
     * @param endIndex   结束下标（不含）
     */
    public static String[] subArray(String[] src, int startIndex, int endIndex) {
        // Copies src[startIndex] up to but not including src[endIndex] into an array of length
        // endIndex - startIndex, so a startIndex above endIndex throws NegativeArraySizeException.
        String[] paras = new String[endIndex - startIndex];

        for (int i = startIndex; i < endIndex; i++) {
            paras[i - startIndex] = src[i];
        }

        return paras;
    }

    public static String join(String[] src, String splitChar) {
        // Puts splitChar only between elements, so {"a", "b"} with "," gives "a,b" and an empty
        // array gives "".
        String data = "";

        for (int i = 0; i < src.length; i++) {
            data += src[i];

            if (i < (src.length - 1))
                data += splitChar;
        }

        return data;
    }

    public static List<byte[]> toByteList(String[] values) {
        List<byte[]> result = new ArrayList<>();
        for (String value : values) {
            // Uses the platform default charset, as toStringArray does, so the two round-trip only
            // when both run with the same default.
            byte[] bytes = value.getBytes();
            result.add(bytes.clone());
        }

        return result;
    }

    public static String[] toStringArray(List<byte[]> values) {
        String[] result = new String[values.size()];
        int i = 0;
        for (byte[] value : values) {
            String str = new String(value);
            result[i++] = str;
        }

        return result;
    }


    /**
     * 拼接多个数据
     *
     * @param datalist
     * @return
     */
    public static byte[] concat(List<byte[]> datalist) {
        // Starts from an empty array and appends each element through insertAt with index -1,
        // copying everything gathered so far on every step. An empty list gives an empty array.
        byte[] data = new byte[]{};
        for (byte[] element : datalist) {
            data = insertAt(data, -1, element);
        }

        return data;
    }

    /**
     * 字符串转字节（192.168.1.1 -> C0 A8 01 01）
     *
     * @param value
     * @return
     */
    public static byte[] fromDottedDecimal(String value) {
        if (isEmpty(value)) {
            return null;
        }

        // Each dot-separated part is parsed as a decimal int and cut to its low eight bits, so
        // "256" becomes 0x00. The number of parts is not checked, so "10.0" gives two bytes, and a
        // non-numeric part throws NumberFormatException.
        String[] paras = value.split("\\.");
        byte[] bytes = new byte[paras.length];
        int i = 0;
        for (String element : paras) {
            bytes[i++] = (byte) (Integer.valueOf(element) & 0xFF);
        }

        return bytes;
    }

}
