/*
 * Generates, parses, rebuilds and uses RSA keys with the JDK providers, passing keys around as
 * Base64 strings or as decimal modulus and exponent strings. Generated keys come out as Base64
 * X.509 public and PKCS#8 private encodings. parsePublicKey and parsePrivateKey read these back
 * into an RsaResult that holds the numbers. createPublicKey and createPrivateKey turn decimal
 * strings into key objects for encrypt and decrypt. Those two cut data into blocks sized from each
 * key's modulus, so text of any length can pass, and ciphertext travels as one Base64 string of
 * concatenated blocks.
 */
package app.util;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Random;

import javax.crypto.Cipher;

import lombok.Data;

public class RsaUtil {

  static final Base64.Decoder DECODER = Base64.getDecoder();
  static final Base64.Encoder ENCODER = Base64.getEncoder();

  /**
   * Carries whichever parts a method fills. Generation sets all five; parsing a public key leaves
   * d and the private encoding null; parsing a private key leaves e and the public encoding null.
   * Lombok supplies accessors, equals and hashCode, while toString is written out by hand.
   */
  @Data
  public static class RsaResult {
    private String publicKeyEncode;
    private String privateKeyEncode;
    private BigInteger n;
    private BigInteger e;
    private BigInteger d;

    @Override
    public String toString() {
      return "RSAUtil.RsaResult(publicKeyEncode=" + this.getPublicKeyEncode() + ", privateKeyEncode="
          + this.getPrivateKeyEncode() + ", n=" + this.getN() + ", e=" + this.getE() + ", d=" + this.getD() + ")";
    }
  }

  /**
   * The size of generated keys. The block sizes of encrypt and decrypt follow each key's modulus.
   */
  private static int keySize = 2048;
  /**
   * The exponent that generateKeys uses.
   */
  private static final BigInteger PUBLIC_EXPONENT = BigInteger.valueOf(65537L);

  /**
   * A non-cryptographic generator, used only to choose between the two exponents below.
   */
  private static Random random = new Random();
  /**
   * The modulus length in bytes minus 11 bytes of PKCS#1 v1.5 padding, assuming the default "RSA"
   * cipher uses that padding: 117 for a 1024-bit key.
   */
  private static int encryptBlockSize(Key key) {// 加密块大小
    return decryptBlockSize(key) - 11;
  }
  /**
   * Each ciphertext block is exactly the modulus length: 128 bytes for a 1024-bit key.
   */
  private static int decryptBlockSize(Key key) {// 解密块大小
    // For 2048 bits, (2048 + 7) / 8 = 256; the + 7 rounds a bit length that is not a multiple of 8
    // up to whole bytes.
    return (((RSAKey) key).getModulus().bitLength() + 7) / 8;
  }

  /**
   * 生成RSA公钥（n, e）和私钥（n, d）
   * 
   * @return RSA
   * @throws Exception
   */
  public static RsaResult generateKeys() throws Exception {
    return generateKeyPair(PUBLIC_EXPONENT);
  }

  /**
   * 生成随机因子
   * 
   * @param bits
   * @return 随机因子
   */
  public static BigInteger generatePrime(int bits) {
    // The result has exactly bits bits and is prime with high probability; bits below 2 throw
    // ArithmeticException.
    return BigInteger.probablePrime(bits, new SecureRandom());
  }

  /**
   * 随机公钥
   */
  public static BigInteger randomPublicExponent() {
    // Picks 65537 or 3 with equal chance.
    List<BigInteger> list = new ArrayList<BigInteger>(
        Arrays.asList(PUBLIC_EXPONENT, BigInteger.valueOf(3)));
    return list.get(random.nextInt(list.size()));
  }

  private static RsaResult generateKeyPair(BigInteger publicExponent) throws Exception {
    SecureRandom random = new SecureRandom();
    KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA");
    RSAKeyGenParameterSpec spec = new RSAKeyGenParameterSpec(keySize, publicExponent);
    keyPairGenerator.initialize(spec, random);
    KeyPair keyPair = keyPairGenerator.generateKeyPair();
    // 得到公钥字符串
    RSAPublicKey publicKey = (RSAPublicKey) keyPair.getPublic();
    // Read back from the generated key, so e in the result matches the key actually produced.
    publicExponent = publicKey.getPublicExponent();
    String publicKeyEncode = ENCODER.encodeToString(publicKey.getEncoded());
    // 得到私钥字符串
    RSAPrivateKey privateKey = (RSAPrivateKey) keyPair.getPrivate();
    BigInteger privateExponent = privateKey.getPrivateExponent();
    // getEncoded gives PKCS#8 bytes for the private key and X.509 bytes for the public key, the
    // forms the parse methods expect.
    String privateKeyEncode = ENCODER.encodeToString(privateKey.getEncoded());
    BigInteger modlus = publicKey.getModulus();

    RsaResult result = new RsaResult();
    result.setD(privateExponent);
    result.setE(publicExponent);
    result.setN(modlus);
    result.setPrivateKeyEncode(privateKeyEncode);
    result.setPublicKeyEncode(publicKeyEncode);
    return result;
  }

  public static RsaResult parsePublicKey(String key) throws Exception {
    KeyFactory keyFactory = KeyFactory.getInstance("RSA");
    byte[] keyBytes = DECODER.decode(key);
    RSAPublicKey publicKey = (RSAPublicKey) keyFactory.generatePublic(new X509EncodedKeySpec(keyBytes));
    RsaResult result = new RsaResult();
    result.setN(publicKey.getModulus());
    result.setE(publicKey.getPublicExponent());
    result.setPublicKeyEncode(key);
    return result;
  }

  public static RsaResult parsePrivateKey(String key) throws Exception {
    KeyFactory keyFactory = KeyFactory.getInstance("RSA");
    byte[] keyBytes = DECODER.decode(key);
    RSAPrivateKey privateKey = (RSAPrivateKey) keyFactory.generatePrivate(new PKCS8EncodedKeySpec(keyBytes));
    RsaResult result = new RsaResult();
    result.setN(privateKey.getModulus());
    result.setD(privateKey.getPrivateExponent());
    result.setPrivateKeyEncode(key);
    return result;
  }

  /**
   * 分段解密
   * 
   * @param ciphertext
   * @param privateKey
   * @return 解密后的字符串
   * @throws Exception
   */
  public static String decrypt(String ciphertext, PrivateKey privateKey) throws Exception {
    // Decryption splits the input into modulus-length blocks and concatenates the plaintexts. Input
    // that is not a multiple of that length fails on the last block. For example, 300 bytes under a
    // 1024-bit key give blocks of 128, 128 and 44.
    final int blockSize = decryptBlockSize(privateKey);
    Cipher cipher = Cipher.getInstance("RSA");
    cipher.init(Cipher.DECRYPT_MODE, privateKey);

    // Invalid Base64 throws IllegalArgumentException before any block is decrypted; empty input
    // skips the loop and returns an empty string.
    byte[] encByte = DECODER.decode(ciphertext);
    int inputLen = encByte.length;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int offSet = 0;
    int i = 0;

    // Cipher.doFinal resets the cipher to its initialized state, so one init serves every block.
    while (inputLen - offSet > 0) {
      byte[] cache;
      if (inputLen - offSet > blockSize) {
        cache = cipher.doFinal(encByte, offSet, blockSize);
      } else {
        cache = cipher.doFinal(encByte, offSet, inputLen - offSet);
      }
      out.write(cache, 0, cache.length);
      i++;
      // Offsets step by whole blocks; with a 2048-bit key they run 0, 256, 512.
      offSet = i * blockSize;
    }
    byte[] decryptedData = out.toByteArray();
    out.close();
    // The bytes are decoded as UTF-8, the charset encrypt encodes with.
    return new String(decryptedData, "UTF-8");
  }

  /**
   * 分段加密
   * 
   * @param plainText
   * @param publicKey
   * @return 密文
   * @throws Exception
   */
  public static String encrypt(String plainText, PublicKey publicKey) throws Exception {
    // Each slice of up to the modulus length minus 11 bytes becomes one modulus-length block. For
    // example, under a 1024-bit key 250 bytes give 117 + 117 + 16, producing 384 bytes before
    // Base64. Empty input yields an empty string.
    final int blockSize = encryptBlockSize(publicKey);
    Cipher cipher = Cipher.getInstance("RSA");
    cipher.init(Cipher.ENCRYPT_MODE, publicKey);
    // The length counts UTF-8 bytes, not characters, so a character outside ASCII takes two to
    // four bytes of a block.
    int inputLen = plainText.getBytes("UTF-8").length;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int offSet = 0;
    int i = 0;
    while (inputLen - offSet > 0) {
      byte[] cache;
      if (inputLen - offSet > blockSize) {
        // Under a 2048-bit key a block holds up to 245 plain bytes. For example, 500 bytes split
        // as 245, 245 and 10, giving 768 encrypted bytes and 1024 Base64 characters.
        cache = cipher.doFinal(plainText.getBytes("UTF-8"), offSet, blockSize);
      } else {
        cache = cipher.doFinal(plainText.getBytes("UTF-8"), offSet, inputLen - offSet);
      }
      out.write(cache, 0, cache.length);
      i++;
      offSet = i * blockSize;
    }
    byte[] encryptedData = out.toByteArray();
    out.close();
    return ENCODER.encodeToString(encryptedData);
  }

  public static String encodePrivateKey(String privateExponent, String modulus) throws Exception {
    // Both strings are parsed as base-10 numbers; anything else throws NumberFormatException.
    BigInteger d = new BigInteger(privateExponent);
    BigInteger n = new BigInteger(modulus);
    RSAPrivateKeySpec privateKeySpec = new RSAPrivateKeySpec(n, d);
    KeyFactory keyFactory = KeyFactory.getInstance("RSA");
    PrivateKey key = keyFactory.generatePrivate(privateKeySpec);
    // A key built from only n and d still encodes as PKCS#8, so the Base64 result can be fed to
    // parsePrivateKey.
    byte[] keyBytes = ENCODER.encode(key.getEncoded());
    return new String(keyBytes);
  }

  public static String encodePublicKey(String publicExponent, String modulus) throws Exception {
    BigInteger e = new BigInteger(publicExponent);
    BigInteger n = new BigInteger(modulus);
    RSAPublicKeySpec publicKeySpec = new RSAPublicKeySpec(n, e);
    KeyFactory keyFactory = KeyFactory.getInstance("RSA");
    PublicKey key = keyFactory.generatePublic(publicKeySpec);
    // Encodes as X.509 SubjectPublicKeyInfo, the form parsePublicKey reads back.
    byte[] keyBytes = ENCODER.encode(key.getEncoded());
    return new String(keyBytes);
  }

  public static PrivateKey createPrivateKey(String privateExponent, String modulus) throws Exception {
    BigInteger d = new BigInteger(privateExponent);
    BigInteger n = new BigInteger(modulus);
    // Builds a key from n and d only, without CRT parameters, and decrypt can use it.
    RSAPrivateKeySpec privateKeySpec = new RSAPrivateKeySpec(n, d);
    KeyFactory keyFactory = KeyFactory.getInstance("RSA");
    return keyFactory.generatePrivate(privateKeySpec);
  }

  public static PublicKey createPublicKey(String publicExponent, String modulus) throws Exception {
    BigInteger e = new BigInteger(publicExponent);
    BigInteger n = new BigInteger(modulus);
    // The resulting key is what encrypt takes; its modulus fixes the block sizes.
    RSAPublicKeySpec publicKeySpec = new RSAPublicKeySpec(n, e);
    KeyFactory keyFactory = KeyFactory.getInstance("RSA");
    return keyFactory.generatePublic(publicKeySpec);
  }

}
