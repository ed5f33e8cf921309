package pysm.sm2;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;

/**
 * SM2 public-key encryption. The output is C1 (the 65-byte uncompressed point kG) followed by
 * C2 (the message XOR the SM3 KDF of kP). There is no C3 hash, so a ciphertext whose C2 was
 * changed still decrypts, to other bytes, instead of failing.
 */
public class Sm2Engine {

    public enum Sm2CipherMode {
        C1C2
    }

    /**
     * 1 prefix byte plus 32-byte x and 32-byte y of the 256-bit SM2 curve.
     */
    private static final int POINT_LENGTH = 65;

    private boolean forEncryption;
    private ECKeyParameters key;
    private SecureRandom random;
    private BigInteger fixedK;

    /**
     * C1C2 is the only mode.
     */
    public Sm2Engine(Sm2CipherMode mode) {
    }

    /**
     * ParametersWithRandom gives the random source of k; ParametersWithID gives a fixed k, its ID
     * bytes read as an unsigned number; a bare key uses a new SecureRandom.
     */
    public void init(boolean forEncryption, CipherParameters param) {
        this.forEncryption = forEncryption;
        // Cleared on every init so a fixed k or random source from an earlier init does not carry
        // over.
        this.fixedK = null;
        this.random = null;
        if (param instanceof ParametersWithRandom) {
            this.random = ((ParametersWithRandom) param).getRandom();
            param = ((ParametersWithRandom) param).getParameters();
        } else if (param instanceof ParametersWithID) {
            // ID bytes {0x01, 0x00} give k = 256; a fixed k makes the output the same for the same
            // key and message.
            this.fixedK = new BigInteger(1, ((ParametersWithID) param).getID());
            param = ((ParametersWithID) param).getParameters();
        } else if (forEncryption) {
            this.random = new SecureRandom();
        }
        this.key = (ECKeyParameters) param;
    }

    public byte[] processBlock(byte[] in, int inOff, int inLen) throws InvalidCipherTextException {
        return forEncryption ? encrypt(in, inOff, inLen) : decrypt(in, inOff, inLen);
    }

    private byte[] encrypt(byte[] in, int inOff, int inLen) {
        ECDomainParameters domain = key.getParameters();
        // A random k is drawn from [1, n-1], both ends included; a fixed k is used without a range
        // check.
        BigInteger k = fixedK != null ? fixedK : BigIntegers.createRandomInRange(BigInteger.ONE, domain.getN().subtract(BigInteger.ONE), random);
        byte[] c1 = domain.getG().multiply(k).normalize().getEncoded(false);
        ECPoint kP = ((ECPublicKeyParameters) key).getQ().multiply(k).normalize();
        byte[] c2 = xorKdf(kP, in, inOff, inLen);
        // C1‖C2: a 10-byte message gives 65 + 10 = 75 bytes.
        byte[] out = Arrays.copyOf(c1, c1.length + c2.length);
        System.arraycopy(c2, 0, out, c1.length, c2.length);
        return out;
    }

    private byte[] decrypt(byte[] in, int inOff, int inLen) throws InvalidCipherTextException {
        // Exactly 65 bytes decrypts to an empty message.
        if (inLen < POINT_LENGTH) {
            throw new InvalidCipherTextException("sm2 cipher text too short");
        }
        ECDomainParameters domain = key.getParameters();
        ECPoint c1;
        try {
            c1 = domain.getCurve().decodePoint(Arrays.copyOfRange(in, inOff, inOff + POINT_LENGTH));
        } catch (IllegalArgumentException e) {
            throw new InvalidCipherTextException("invalid sm2 point C1", e);
        }
        // d·C1 = d·k·G = k·P, the same point encryption fed to the KDF.
        ECPoint s = c1.multiply(((ECPrivateKeyParameters) key).getD()).normalize();
        return xorKdf(s, in, inOff + POINT_LENGTH, inLen - POINT_LENGTH);
    }

    /**
     * XORs the data with KDF(x2 || y2), the KDF being SM3 over the seed and a 32-bit counter
     * starting at 1.
     */
    private static byte[] xorKdf(ECPoint p, byte[] in, int off, int len) {
        byte[] seed = Arrays.copyOfRange(p.getEncoded(false), 1, POINT_LENGTH);
        SM3Digest digest = new SM3Digest();
        byte[] block = new byte[digest.getDigestSize()];
        byte[] out = new byte[len];
        // Each SM3 round gives 32 bytes, so 70 bytes use ct = 1, 2, 3 (32 + 32 + 6); zero length
        // yields an empty array.
        for (int i = 0, ct = 1; i < len; ct++) {
            digest.update(seed, 0, seed.length);
            digest.update(new byte[]{(byte) (ct >>> 24), (byte) (ct >>> 16), (byte) (ct >>> 8), (byte) ct}, 0, 4);
            // doFinal also resets the digest, so each round hashes only seed and counter.
            digest.doFinal(block, 0);
            for (int j = 0; j < block.length && i < len; j++, i++) {
                out[i] = (byte) (in[off + i] ^ block[j]);
            }
        }
        return out;
    }
}
