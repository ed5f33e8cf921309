/*
 * Checks the shared utility classes by round trips and fixed expected values: what one helper
 * writes, another must read back. Each test stands alone, except that the last one reads the log
 * file the logger writes under the working directory.
 */
package app.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class UtilTest {

    @Test
    void aesKeyEncryptDecrypt() throws Exception {
        byte[] key = AesUtils.generateKey(128);
        byte[] plain = "商户订单 42".getBytes(StandardCharsets.UTF_8);
        byte[] cipher = AesUtils.encrypt(plain, key);
        // The text is 15 UTF-8 bytes (four 3-byte characters, a space and two digits), so it pads
        // to one 16-byte block, and a length of 16 also shows that nothing such as an IV is put in
        // front of it.
        assertEquals(16, cipher.length);
        assertArrayEquals(plain, AesUtils.decrypt(cipher, key));
        // A different random key must make decryption throw rather than return other bytes.
        assertThrows(Exception.class, () -> AesUtils.decrypt(cipher, AesUtils.generateKey(128)));
    }

    @Test
    void rsaKeysAndBlockwiseEncryption() throws Exception {
        RsaUtil.RsaResult keys = RsaUtil.generateKeys();
        // Together with the check of e below, this pins the generated key to a 2048-bit modulus
        // with public exponent 65537.
        assertEquals(2048, keys.getN().bitLength());
        RsaUtil.RsaResult pub = RsaUtil.parsePublicKey(keys.getPublicKeyEncode());
        assertEquals(keys.getN(), pub.getN());
        assertEquals(BigInteger.valueOf(65537), pub.getE());
        assertEquals(keys.getD(), RsaUtil.parsePrivateKey(keys.getPrivateKeyEncode()).getD());
        // Encoding again from decimal e and n must give exactly the same string, so the encoding
        // depends only on those two numbers.
        assertEquals(keys.getPublicKeyEncode(), RsaUtil.encodePublicKey(pub.getE().toString(), pub.getN().toString()));

        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 30; i++) {
            text.append("block-").append(i).append(' ');
        }
        // The ten pieces "block-0 " to "block-9 " are 8 characters each and the twenty up to
        // "block-29 " are 9 each, 260 in all, which is more than one 245-byte block.
        assertTrue(text.length() > 245);
        String cipher = RsaUtil.encrypt(text.toString(), RsaUtil.createPublicKey(keys.getE().toString(), keys.getN().toString()));
        // The expected size is the ceiling of length / 245 blocks at 256 bytes each; for 260 ASCII
        // characters that is 2 blocks, or 512 bytes.
        assertEquals((text.length() + 244) / 245 * 256, java.util.Base64.getDecoder().decode(cipher).length);
        assertEquals(text.toString(), RsaUtil.decrypt(cipher, RsaUtil.createPrivateKey(keys.getD().toString(), keys.getN().toString())));
    }

    @Test
    void hexAndByteConversions() {
        assertArrayEquals(new byte[]{0x0A, (byte) 0xFF}, HexUtil.fromHex("0aFF"));
        // The flag true gives uppercase hex, while false on the next line gives lowercase.
        assertEquals("0AFF", HexUtil.toHex(new byte[]{0x0A, (byte) 0xFF}, true));
        assertEquals("0aff", ByteUtils.toHex(ByteUtils.fromHex("0AfF"), false));
        // With false the most significant byte comes first; with true, on the next line, the first
        // byte is the least significant, so {4,3,2,1} reads as 0x01020304.
        assertArrayEquals(new byte[]{1, 2, 3, 4}, ByteUtils.intToBytes(0x01020304, false));
        assertEquals(0x01020304, ByteUtils.bytesToInt(new byte[]{4, 3, 2, 1}, true));
        assertArrayEquals(new byte[]{3, 2, 1}, ByteUtils.reverse(new byte[]{1, 2, 3}));
        // Only the input "1" is checked, and its root is 1 for any degree.
        assertEquals(BigInteger.ONE, ByteUtils.nthRoot("1", 10, 2, 10));
        // The drawn value must lie in [10, 20): the lower bound is included and the upper bound is
        // not.
        BigInteger r = HexUtil.randomBigInteger(BigInteger.TEN, BigInteger.valueOf(20));
        assertTrue(r.compareTo(BigInteger.TEN) >= 0 && r.compareTo(BigInteger.valueOf(20)) < 0);
    }

    @Test
    void settingsFileAndDatedLog() throws Exception {
        assertEquals("./logs", AppConfig.getInstance().get("path"));
        // nanoTime makes the marker unique, so lines left in the same daily file by earlier runs
        // can't satisfy the checks.
        String marker = "log-check-" + System.nanoTime();
        AppLogger.getInstance().warn(marker);
        // The expected line below shows the marker put in place of {0}.
        AppLogger.getInstance().warn("{0}-param", marker);
        // The file is read right after the calls, so warn must have written both lines to
        // gm-<yyyyMMdd>.log under user.dir/logs by the time it returns.
        File log = new File(System.getProperty("user.dir") + "/logs/gm-" + AppLogger.formatDate("yyyyMMdd") + ".log");
        String content = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        assertTrue(content.contains("WARNING ]-" + marker), content);
        assertTrue(content.contains("WARNING ]-" + marker + "-param"), content);
    }
}
