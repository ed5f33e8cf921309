/*
 * Specializes BlockCipher for SM4 by fixing the algorithm name and offering named transformations,
 * in ECB and CBC modes, with PKCS7, no padding or zero padding. The static helpers turn a
 * ZeroBytePadding name into NoPadding, zero-pad the input to 16 bytes or strip the output, and
 * then call the inherited static encrypt and decrypt methods. The instance methods pad and strip
 * in the same way around the ciphers built by BlockCipher.
 */
package cipher;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class Sm4Cipher extends BlockCipher {
	public static final String ECB_PKCS7 = "SM4/ECB/PKCS7Padding";
	public static final String CBC_PKCS7 = "SM4/CBC/PKCS7Padding";
	public static final String ECB_NO_PADDING = "SM4/ECB/NoPadding";
	public static final String CBC_NO_PADDING = "SM4/CBC/NoPadding";
	/**
	 * The two ZeroBytePadding names are markers that this class and BlockCipher rewrite to
	 * NoPadding before reaching the provider.
	 */
	public static final String ECB_ZERO_PADDING = "SM4/ECB/ZeroBytePadding";
	public static final String CBC_ZERO_PADDING = "SM4/CBC/ZeroBytePadding";

	/**
	 * SM4 works on 128-bit blocks; this value sets the zero-padding length.
	 */
	public static final int BLOCK_SIZE = 16;
	private static final String ALGORITHM = "SM4";
	
	
	public Sm4Cipher(byte[] key, String transformation) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException {
		 super(key, ALGORITHM, transformation);
	}


	public Sm4Cipher(byte[] key, byte[] iv, String transformation) throws NoSuchPaddingException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException  {
		super(key, iv, ALGORITHM, transformation);
	}


	/**
	 * With zero padding, a 5-byte input becomes 16 bytes and a 17-byte input becomes 32 bytes
	 * before encryption; other transformations are passed on unchanged.
	 */
	public static byte[] encryptPadded(byte[] plainText, byte[] key, String transformation) throws NoSuchPaddingException, BadPaddingException, IllegalBlockSizeException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException {
		if (transformation.contains("ZeroBytePadding")) {
			String transform = transformation.replaceAll("ZeroBytePadding", "NoPadding");
			plainText = ZeroPadding.zeroPad(plainText, BLOCK_SIZE);
			return encrypt(plainText, key, ALGORITHM, transform);
		} else {
			return encrypt(plainText, key, ALGORITHM, transformation);
		}
	}



	/**
	 * Same as encryptPadded, with the IV passed through for CBC.
	 */
	public static byte[] encryptPaddedIv(byte[] plainText, byte[] key, byte[] iv, String transformation) throws BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmParameterException, InvalidKeyException {
		if (transformation.contains("ZeroBytePadding")) {
			String transform = transformation.replaceAll("ZeroBytePadding", "NoPadding");
			plainText = ZeroPadding.zeroPad(plainText, BLOCK_SIZE);
			return encryptIv(plainText, key, iv, ALGORITHM, transform);
		} else {
			return encryptIv(plainText, key, iv, ALGORITHM, transformation);
		}
	}

	/**
	 * The NoPadding name is built inline here, and trailing zero bytes are removed only after
	 * decryption succeeds.
	 */
	public static byte[] decryptPadded(byte[] cipherText, byte[] key, String transformation) throws BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException {
		if (transformation.contains("ZeroBytePadding")) {
			return ZeroPadding.stripZeroPadding(decrypt(cipherText, key, ALGORITHM, transformation.replaceAll("ZeroBytePadding", "NoPadding")));
		} else {
			return decrypt(cipherText, key, ALGORITHM, transformation);
		}
	}
	

	public static byte[] decryptPaddedIv(byte[] cipherText, byte[] key, byte[] iv, String transformation) throws NoSuchPaddingException, BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException, NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException {
		if (transformation.contains("ZeroBytePadding")) {
			return ZeroPadding.stripZeroPadding(decryptIv(cipherText, key, iv, ALGORITHM, transformation.replaceAll("ZeroBytePadding", "NoPadding")));
		} else {
			return decryptIv(cipherText, key, iv, ALGORITHM, transformation);
		}
	}

	/**
	 * Pads to BLOCK_SIZE rather than asking the cipher, which gives the same 16 for SM4.
	 */
	@Override
	public byte[] encrypt(byte[] input) throws BadPaddingException, IllegalBlockSizeException {
		if (transformation.contains("ZeroBytePadding")) {
			byte[] pad = ZeroPadding.zeroPad(input, BLOCK_SIZE);
			return encryptCipher.doFinal(pad);
		}
		return encryptCipher.doFinal(input);
	}

	/**
	 * The returned array is shorter than the decrypted data by the number of trailing zero bytes.
	 */
	@Override
	public byte[] decrypt(byte[] cipherText) throws BadPaddingException, IllegalBlockSizeException {
		if (transformation.contains("ZeroBytePadding")) {
			return ZeroPadding.stripZeroPadding(decryptCipher.doFinal(cipherText));
		} else {
			return decryptCipher.doFinal(cipherText);
		}
	}
}
