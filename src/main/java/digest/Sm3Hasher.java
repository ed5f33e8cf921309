package digest;

import app.util.HexUtil;

import org.bouncycastle.crypto.digests.SM3Digest;

public class Sm3Hasher {

	/**
	 * A new SM3Digest is made on each call, so calls share no state. A null input throws
	 * NullPointerException.
	 */
	public static byte[] digest(byte[] aBytes) throws Exception {
		// SM3 returns a 32-byte hash.
		SM3Digest smDigest = new SM3Digest();

		// Feed the whole input into the digest.
		smDigest.update(aBytes, 0, aBytes.length);

		// Prepare byte array for hash value.
		byte[] retValue = new byte[smDigest.getDigestSize()];

		// finalize the digest and generate value to prepared byte[].
		smDigest.doFinal(retValue, 0);

		return retValue;
	}

	public static String digestHex(byte[] data, boolean upper) throws Exception {
		byte[] hashValue = digest(data);
		return HexUtil.toHex(hashValue, upper);
	}

}
