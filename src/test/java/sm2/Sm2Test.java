/*
 * Covers the SM3 digest and HexEncoder helpers, SM2 encryption through engines from Sm2Factory,
 * and OTUtil's encryption with a caller-given k. It also covers hash-to-curve parsing with the
 * on-curve check and point encoding. Last, it checks a blinded evaluation in which a client's hash
 * point is evaluated under a holder's key through Sm2PairCrypto, and the client removes the
 * blinding to get the holder's direct result.
 */
package sm2;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;

import app.util.ByteUtils;
import digest.Sm3Hasher;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.bouncycastle.math.ec.ECPoint;
import org.junit.jupiter.api.Test;
import pysm.sm2.Sm2Cipher;
import pysm.sm2.Sm2KeyConverter;
import seldaNix.OTUtil;
import sm2.curve.HexEncoder;
import sm2.curve.Sm2CurveBase;
import sm2.facade.Sm2Crypto;
import sm2.facade.Sm2PairCrypto;
import sm2.factory.Sm2Factory;

class Sm2Test {

    /**
     * The engine uses both halves of the pair, so it can encrypt and decrypt.
     */
    private static Sm2CurveBase engine(KeyPair kp) {
        return Sm2Factory.create((BCECPrivateKey) kp.getPrivate(), (BCECPublicKey) kp.getPublic());
    }

    @Test
    void sm3Digest() throws Exception {
        String abc = "66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0";
        assertEquals(abc, Sm3Hasher.digestHex("abc".getBytes(), false));
        // Despite its name, encodeHex returns the same digest: lower case when its flag is true,
        // upper case when false. encodeBytes returns the raw digest bytes.
        assertEquals(abc, HexEncoder.encodeHex("abc".getBytes(), true));
        assertEquals(abc.toUpperCase(), HexEncoder.encodeHex("abc".getBytes(), false));
        assertArrayEquals(ByteUtils.fromHex(abc), HexEncoder.encodeBytes("abc".getBytes()));
    }

    @Test
    void sm2KeyPairEncryptDecrypt() {
        KeyPair kp = Sm2Factory.generateKeyPair();
        Sm2CurveBase sm2 = engine(kp);
        byte[] plain = "secret bytes 秘密".getBytes(StandardCharsets.UTF_8);
        byte[] cipher = sm2.encryptBytes(plain);
        // The output is the 65-byte uncompressed point C1, which starts with 0x04, followed by C2
        // of the plaintext's length. For a 19-byte text that makes 84 bytes.
        assertEquals(65 + plain.length, cipher.length);
        assertEquals(0x04, cipher[0]);
        assertArrayEquals(plain, sm2.decryptBytes(cipher));
        // Two encryptions of the same bytes differ, so each call picks a fresh k.
        assertFalse(ByteUtils.toHex(cipher, false).equals(ByteUtils.toHex(sm2.encryptBytes(plain), false)));

        String text = sm2.encryptText("hello");
        // decryptText returns the recovered bytes as hex, not as the original string.
        assertEquals(ByteUtils.toHex("hello".getBytes(), false), sm2.decryptText(text));
        // another key pair opens nothing: no C3, so it yields other bytes rather than failing
        byte[] wrong = engine(Sm2Factory.generateKeyPair()).decryptBytes(cipher);
        assertFalse(java.util.Arrays.equals(plain, wrong));
    }

    @Test
    void fixedKGivesSameCipherAndC1IsKG() throws Exception {
        KeyPair kp = Sm2Factory.generateKeyPair();
        ECPublicKeyParameters pub = Sm2KeyConverter.toPublicKeyParameters((BCECPublicKey) kp.getPublic());
        BigInteger k = new BigInteger("123456789abcdef", 16);
        // With the same k, encryption is deterministic. Its first 65 bytes equal k·G encoded
        // uncompressed.
        byte[] a = OTUtil.encrypt(pub, new byte[]{1, 2, 3}, k);
        assertArrayEquals(a, OTUtil.encrypt(pub, new byte[]{1, 2, 3}, k));
        ECPoint kg = Sm2Factory.getDefault().getGenerator().multiply(k).normalize();
        assertEquals(Sm2Factory.getDefault().encodePoint(kg, false), ByteUtils.toHex(ByteUtils.copyRange(a, 0, 65), false));
        assertArrayEquals(new byte[]{1, 2, 3}, OTUtil.decrypt((BCECPrivateKey) kp.getPrivate(), a));
        // A 10-byte input is too short to hold even C1, and decryption throws.
        assertThrows(Exception.class, () -> OTUtil.decrypt((BCECPrivateKey) kp.getPrivate(), new byte[10]));
    }

    @Test
    void hashToCurveOnCurveCheckEncodeDecode() {
        Sm2CurveBase sm2 = Sm2Factory.getDefault();
        // parsePoint maps a string to a point on the curve. The same string always gives the same
        // point, and a different string gives a different point.
        ECPoint p = sm2.parsePoint("seed-value");
        assertTrue(sm2.isOnCurve(p));
        assertEquals(p, sm2.parsePoint("seed-value"));
        assertNotEquals(p, sm2.parsePoint("seed-value2"));
        String encoded = sm2.encodePoint(p, false);
        // 130 hex characters hold 65 bytes: the 0x04 prefix and two 32-byte coordinates.
        assertEquals(130, encoded.length());
        assertEquals(p, sm2.decodePoint(encoded));

        ECPoint g = sm2.getGenerator();
        // The generator with y raised by 1 is off the curve. decodePoint refuses its encoding with
        // IllegalArgumentException.
        ECPoint off = g.getCurve().createPoint(g.getAffineXCoord().toBigInteger(), g.getAffineYCoord().toBigInteger().add(BigInteger.ONE));
        assertTrue(sm2.isOnCurve(g));
        assertFalse(sm2.isOnCurve(off));
        assertThrows(IllegalArgumentException.class, () -> sm2.decodePoint(sm2.encodePoint(off, false)));
    }

    @Test
    void blindedPairEvaluationEqualsKeyHolderResult() {
        KeyPair client = Sm2Factory.generateKeyPair();
        KeyPair holder = Sm2Factory.generateKeyPair();
        String sha = "0f1e2d3c4b5a69788796a5b4c3d2e1f00f1e2d3c4b5a69788796a5b4c3d2e1f0";
        // The client blinds the hash point, so the first half differs from the plain encoded
        // point, and the holder never sees the point itself.
        String[] blinded = new Sm2PairCrypto(client).encryptPair(sha);
        assertNotEquals(Sm2Factory.getDefault().encodePoint(Sm2Factory.getDefault().parsePoint(sha), false), blinded[0]);
        // The holder works on the blinded pair with its key, and the client then strips the
        // blinding with its own key.
        String[] signed = new Sm2PairCrypto(holder).decryptPair(blinded[0], blinded[1]);
        String unblinded = new Sm2PairCrypto(client).decryptSum(signed[0], signed[1]);
        // The result equals the holder applying decryptText to the hash directly, through either
        // facade.
        assertEquals(new Sm2Crypto(holder).decryptText(sha), unblinded);
        assertEquals(new Sm2PairCrypto(holder).decryptText(sha), unblinded);
        // a different key holder gives a different result
        assertNotEquals(new Sm2Crypto(Sm2Factory.generateKeyPair()).decryptText(sha), unblinded);
    }
}
