/*
 * Checks Sm4Cipher in ECB and CBC modes, each with PKCS7, zero and no padding, against a fixed key
 * and IV. Each case is a round trip, and the instance methods are compared byte for byte with the
 * static helpers, which also shows that equal inputs give equal ciphertext.
 */
package cipher;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;

import app.util.ByteUtils;
import org.junit.jupiter.api.Test;

class Sm4CipherTest {
    private static final byte[] KEY = ByteUtils.fromHex("0123456789abcdeffedcba9876543210");
    private static final byte[] IV = ByteUtils.fromHex("000102030405060708090a0b0c0d0e0f");

    @Test
    void standardVector() throws Exception {
        // Encrypting the key itself as one 16-byte block under that same key must give the fixed
        // hex below.
        byte[] out = new Sm4Cipher(KEY, Sm4Cipher.ECB_NO_PADDING).encrypt(KEY);
        assertEquals("681edf34d206965e86b3e94f536e4246", ByteUtils.toHex(out, false));
    }

    @Test
    void eachModeAndPaddingRoundTrips() throws Exception {
        byte[] text = "SM4 round trip, twenty+ bytes".getBytes(StandardCharsets.UTF_8);
        byte[] blocks = new byte[32];
        for (String t : new String[]{Sm4Cipher.ECB_PKCS7, Sm4Cipher.ECB_ZERO_PADDING, Sm4Cipher.ECB_NO_PADDING}) {
            // The NoPadding types get 32 zero bytes, two whole blocks, because they refuse input
            // that is not a multiple of 16; the text is 29 bytes, so padding takes it to 32.
            byte[] in = t.contains("NoPadding") ? blocks : text;
            Sm4Cipher c = new Sm4Cipher(KEY, t);
            byte[] enc = c.encrypt(in);
            assertEquals(0, enc.length % Sm4Cipher.BLOCK_SIZE, t);
            assertArrayEquals(in, c.decrypt(enc), t);
            // The static helper must give the same bytes as the instance, which only holds if
            // encryption under one key is deterministic.
            assertArrayEquals(enc, Sm4Cipher.encryptPadded(in, KEY, t), t);
            assertArrayEquals(in, Sm4Cipher.decryptPadded(enc, KEY, t), t);
        }
        for (String t : new String[]{Sm4Cipher.CBC_PKCS7, Sm4Cipher.CBC_ZERO_PADDING, Sm4Cipher.CBC_NO_PADDING}) {
            byte[] in = t.contains("NoPadding") ? blocks : text;
            Sm4Cipher c = new Sm4Cipher(KEY, IV, t);
            byte[] enc = c.encrypt(in);
            assertArrayEquals(in, c.decrypt(enc), t);
            // The same holds for CBC, since the IV is fixed.
            assertArrayEquals(enc, Sm4Cipher.encryptPaddedIv(in, KEY, IV, t), t);
            assertArrayEquals(in, Sm4Cipher.decryptPaddedIv(enc, KEY, IV, t), t);
        }
        // CBC chains blocks: equal plaintext blocks give different ciphertext blocks
        byte[] cbc = new Sm4Cipher(KEY, IV, Sm4Cipher.CBC_NO_PADDING).encrypt(blocks);
        // Both plaintext blocks are all zeros, so ECB would give two equal halves; CBC must not.
        assertNotEquals(ByteUtils.toHex(ByteUtils.copyRange(cbc, 0, 16), false), ByteUtils.toHex(ByteUtils.copyRange(cbc, 16, 16), false));
    }

    @Test
    void paddingRules() throws Exception {
        // 15 bytes fill one block with zeros, while PKCS7 on the next line adds a whole extra
        // block to 16 bytes, giving 32.
        assertEquals(16, Sm4Cipher.encryptPadded(new byte[15], KEY, Sm4Cipher.ECB_ZERO_PADDING).length);
        assertEquals(32, Sm4Cipher.encryptPadded(new byte[16], KEY, Sm4Cipher.ECB_PKCS7).length);
        // With no padding, input that is not a multiple of 16 must be refused.
        assertThrows(Exception.class, () -> new Sm4Cipher(KEY, Sm4Cipher.ECB_NO_PADDING).encrypt(new byte[15]));
        // zero padding cannot keep trailing zero bytes of the text
        assertArrayEquals(new byte[]{7}, new Sm4Cipher(KEY, Sm4Cipher.ECB_ZERO_PADDING).decrypt(
                new Sm4Cipher(KEY, Sm4Cipher.ECB_ZERO_PADDING).encrypt(new byte[]{7, 0})));
        // the base class pads and strips zero bytes too
        BlockCipher plain = new BlockCipher(KEY, "SM4", Sm4Cipher.ECB_ZERO_PADDING);
        // The base class, given the name "SM4" and the zero-padding type, must drop the padding
        // zeros the same way.
        assertArrayEquals(new byte[]{7}, plain.decrypt(plain.encrypt(new byte[]{7})));
    }
}
