/*
 * Encrypts and decrypts byte arrays with a block cipher from the Bouncy Castle provider, either
 * through static one-shot methods or through an instance holding a key and optional IV. The
 * constructors copy the key and IV and build one encrypt and one decrypt Cipher, which the
 * instance encrypt and decrypt methods then reuse. A transformation containing "ZeroBytePadding"
 * is run as NoPadding, with ZeroPadding adding zero bytes before encryption and removing trailing
 * zero bytes after decryption.
 */
package cipher;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class BlockCipher {
	
	static {
		// Runs once when the class loads, before any constructor or static method, so that every
		// Cipher.getInstance(..., "BC") call can find the provider.
		Security.addProvider(new BouncyCastleProvider());
	}

	protected byte[] key;
	protected String algorithm;
	/**
	 * Keeps the name as given, including "ZeroBytePadding", so that encrypt and decrypt can tell
	 * whether to pad and strip themselves.
	 */
	protected String transformation;
	/**
	 * Stays null when the key-only constructor is used.
	 */
	protected byte[] iv = null;
	
	/**
	 * Built once and reused; each doFinal returns the Cipher to its initialized state, so every
	 * call starts again from the same key and IV.
	 */
	protected Cipher encryptCipher;
	protected Cipher decryptCipher;

	/**
	 * Key-only constructor, used by modes that take no IV, such as ECB.
	 */
	public BlockCipher(byte[] keyBytes, String algorithm, String transformation) throws NoSuchPaddingException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeyException {

		// ZeroBytePadding is handled outside the cipher, which then runs without padding.
		if (transformation.contains("ZeroBytePadding")) {
			// For example, "SM4/ECB/ZeroBytePadding" becomes "SM4/ECB/NoPadding"; only the
			// provider sees this name.
			String transform = transformation.replaceAll("ZeroBytePadding", "NoPadding");
			this.key = new byte[keyBytes.length];
			System.arraycopy(keyBytes, 0, this.key, 0, keyBytes.length);
			// The original name is stored, not the rewritten one, since encrypt and decrypt look
			// for "ZeroBytePadding" in it.
			this.transformation = transformation;
			this.algorithm = algorithm;

			// Initialize encryptCipher for use
			encryptCipher = Cipher.getInstance(transform, "BC");
			// A key whose length the algorithm rejects fails here with InvalidKeyException.
			encryptCipher.init(Cipher.ENCRYPT_MODE, secretKey(keyBytes, algorithm));

			// Initialize decryptCipher for use
			decryptCipher = Cipher.getInstance(transform, "BC");
			decryptCipher.init(Cipher.DECRYPT_MODE, secretKey(keyBytes, algorithm));

		} else {
			this.key = new byte[keyBytes.length];
			System.arraycopy(keyBytes, 0, this.key, 0, keyBytes.length);
			this.transformation = transformation;
			this.algorithm = algorithm;

			// Initialize encryptCipher for use
			encryptCipher = Cipher.getInstance(transformation, "BC");
			encryptCipher.init(Cipher.ENCRYPT_MODE, secretKey(keyBytes, algorithm));

			// Initialize decryptCipher for use
			decryptCipher = Cipher.getInstance(transformation, "BC");
			decryptCipher.init(Cipher.DECRYPT_MODE, secretKey(keyBytes, algorithm));
		}

	}

	/**
	 * Same as the key-only constructor, but both ciphers are initialized with the given IV, so
	 * decryption undoes encryption only when both run on one instance or share that IV.
	 */
	public BlockCipher(byte[] keyBytes, byte[] iv, String algorithm, String transformation) throws NoSuchPaddingException, NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmParameterException, InvalidKeyException {

		if (transformation.contains("ZeroBytePadding")) {
			String transform = transformation.replaceAll("ZeroBytePadding", "NoPadding");
			this.key = new byte[keyBytes.length];
			System.arraycopy(keyBytes, 0, this.key, 0, keyBytes.length);
			this.transformation = transformation;
			this.algorithm = algorithm;
			this.iv = new byte[iv.length];
			System.arraycopy(iv, 0, this.iv, 0, iv.length);
			// The same spec feeds both ciphers.
			IvParameterSpec ivspec = new IvParameterSpec(iv);

			// Initialize encryptCipher for use
			encryptCipher = Cipher.getInstance(transform, "BC");
			encryptCipher.init(Cipher.ENCRYPT_MODE, secretKey(keyBytes, algorithm), ivspec);

			// Initialize decryptCipher for use
			decryptCipher = Cipher.getInstance(transform, "BC");
			decryptCipher.init(Cipher.DECRYPT_MODE, secretKey(keyBytes, algorithm), ivspec);

		} else {
			this.key = new byte[keyBytes.length];
			System.arraycopy(keyBytes, 0, this.key, 0, keyBytes.length);
			this.transformation = transformation;
			this.algorithm = algorithm;
			this.iv = new byte[iv.length];
			System.arraycopy(iv, 0, this.iv, 0, iv.length);
			IvParameterSpec ivspec = new IvParameterSpec(iv);

			// Initialize encryptCipher for use
			encryptCipher = Cipher.getInstance(transformation, "BC");
			encryptCipher.init(Cipher.ENCRYPT_MODE, secretKey(keyBytes, algorithm), ivspec);

			// Initialize decryptCipher for use
			decryptCipher = Cipher.getInstance(transformation, "BC");
			decryptCipher.init(Cipher.DECRYPT_MODE, secretKey(keyBytes, algorithm), ivspec);
		}
	}

	/**
	 * Builds a new Cipher on every call and passes the transformation straight to the provider; it
	 * does no zero-padding handling of its own.
	 */
	public static byte[] encrypt(byte[] plainText, byte[] key, String algorithm, String transformation) 
			throws NoSuchPaddingException, NoSuchAlgorithmException, NoSuchProviderException, 
			InvalidKeyException, BadPaddingException, IllegalBlockSizeException {

		Cipher cipher = Cipher.getInstance(transformation, "BC");
		cipher.init(Cipher.ENCRYPT_MODE, secretKey(key, algorithm));
		return cipher.doFinal(plainText);

	};

	/**
	 * Like encrypt, but the IV is passed to init, as modes such as CBC require.
	 */
	public static byte[] encryptIv(byte[] plainText, byte[] key, byte[] iv, String algorithm, String transformation)
			throws BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException, InvalidKeyException, 
			NoSuchPaddingException, NoSuchAlgorithmException, NoSuchProviderException {
		Cipher cipher = Cipher.getInstance(transformation, "BC");
		IvParameterSpec ivSpec = new IvParameterSpec(iv);
		cipher.init(Cipher.ENCRYPT_MODE, secretKey(key, algorithm), ivSpec);
		return cipher.doFinal(plainText);
	}

	/**
	 * The input length must suit the transformation; otherwise doFinal throws
	 * IllegalBlockSizeException or BadPaddingException.
	 */
	public static byte[] decrypt(byte[] cipherText, byte[] key, String algorithm, String transformation) throws BadPaddingException, IllegalBlockSizeException, InvalidKeyException, NoSuchPaddingException, NoSuchAlgorithmException, NoSuchProviderException {
		Cipher cipher = Cipher.getInstance(transformation,"BC");
		cipher.init(Cipher.DECRYPT_MODE, secretKey(key, algorithm));
		return cipher.doFinal(cipherText);
	}

	public static byte[] decryptIv(byte[] cipherText, byte[] key, byte[] iv, String algorithm, String transformation) throws NoSuchPaddingException, NoSuchAlgorithmException, NoSuchProviderException, 
	InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
		Cipher cipher = Cipher.getInstance(transformation, "BC");
		IvParameterSpec ivSpec = new IvParameterSpec(iv);	
		cipher.init(Cipher.DECRYPT_MODE, secretKey(key, algorithm), ivSpec);
		return cipher.doFinal(cipherText);
	}

	/**
	 * Pairs the raw key bytes with the algorithm name that the provider checks the key against.
	 */
	private static SecretKeySpec secretKey(byte[] keyBytes, String algorithm) {
		return new SecretKeySpec(keyBytes, algorithm);
	}
	
	public byte[] encrypt(byte[] input) throws BadPaddingException, IllegalBlockSizeException {
		if (transformation.contains("ZeroBytePadding")) {
			// Pads to the cipher's own block size, so a NoPadding cipher gets whole blocks; 20
			// bytes with a 16-byte block become (20+15)/16*16 = 32, while 16 bytes stay 16.
			return encryptCipher.doFinal(ZeroPadding.zeroPad(input, encryptCipher.getBlockSize()));
		}
		return encryptCipher.doFinal(input);
	}
	
	public byte[] decrypt(byte[] cipherText) throws BadPaddingException, IllegalBlockSizeException {
		if (transformation.contains("ZeroBytePadding")) {
			// Removes every trailing zero byte, including any zeros that ended the original input.
			return ZeroPadding.stripZeroPadding(decryptCipher.doFinal(cipherText));
		}
		return decryptCipher.doFinal(cipherText);
	}
	
}
