/*
 * Converts between byte arrays and hex strings, and draws random BigIntegers in a range.
 */
package app.util;

import java.math.BigInteger;
import java.util.Random;

public class HexUtil {
  public static String toHex(byte[] bs, boolean isUpper) {
    StringBuilder builder = new StringBuilder();
    for (byte b : bs) {
      if (isUpper) {
        // A negative byte prints as its unsigned value, so -1 gives FF.
        builder.append(String.format("%02X", b));
      } else {
        builder.append(String.format("%02x", b));
      }
    }
    return builder.toString();
  }

  public static int hexValue(byte b) {
    if ('0' <= b && b <= '9') {
      return b - '0';
    } else if ('A' <= b && b <= 'F') {
      return b - 'A' + 10;
    } else if ('a' <= b && b <= 'f') {
      return b - 'a' + 10;
    }
    // Any character outside 0-9, A-F and a-f counts as 0.
    return 0;
  }

  public static byte[] fromHex(String hex) {
    byte[] ret = new byte[hex.length() / 2];
    byte[] bytes = hex.getBytes();

    for (int i = 0; i < hex.length(); i += 2) {
      int left = hexValue(bytes[i]);
      int right = hexValue(bytes[i + 1]);
      int value = (left << 4) | right;
      ret[i / 2] = (byte) value;
    }

    return ret;
  }

  public static BigInteger randomBigInteger(BigInteger min, BigInteger max) {
    Random r = new Random();
    int bitLen = max.bitLength();
    // The result lies in [min, max). With min 10 and max 20, a 5-bit draw of 0 to 31, taken mod
    // 10, gives 0 to 9; adding 10 gives 10 to 19.
    return new BigInteger(bitLen, r).mod(max.subtract(min)).add(min);
  }

}
