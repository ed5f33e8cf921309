/*
 * Static helpers for the SM2 curve sm2p256v1 and for random values used by OtParty. The curve
 * parameters are loaded once into static fields that the key builders share. The methods cover key
 * pair generation, building BouncyCastle key objects from a raw scalar d or a point (x, y), and
 * hex formatting. They also produce lists of random numbers and attributes and a microsecond
 * timestamp, and do SM2 encryption and decryption in C1C2 mode through Sm2Engine.
 */
package seldaNix;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;

import app.util.AesUtils;
import app.util.ByteUtils;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithID;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.jce.spec.ECParameterSpec;
import org.bouncycastle.jce.spec.ECPrivateKeySpec;
import org.bouncycastle.jce.spec.ECPublicKeySpec;

import pysm.sm2.Sm2Engine;
import pysm.sm2.Sm2KeyConverter;

public class OTUtil {
    private static ECNamedCurveParameterSpec spec = ECNamedCurveTable.getParameterSpec("sm2p256v1");
    private static ECDomainParameters ecDomainParameters = new ECDomainParameters(spec.getCurve(), spec.getG(), spec.getN());
    /**
     * Two forms of the same curve, generator and order are kept: point creation uses the curve
     * inside the domain parameters, while the JCE key specs need the ECParameterSpec.
     */
    private static ECParameterSpec ecParameterSpec = new ECParameterSpec(spec.getCurve(), spec.getG(), spec.getN());
    /**
     * 生成sm2密钥对
     *
     * @return KeyPair，私钥为BCECPrivateKey，公钥为BCECPublicKey
     */
    public static KeyPair generateKeyPair() throws NoSuchProviderException, NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        // Passing a provider instance here means BouncyCastle does not have to be registered
        // globally.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", new BouncyCastleProvider());
        generator.initialize(new ECGenParameterSpec("sm2p256v1"), new SecureRandom());
        return generator.generateKeyPair();
    }

    /**
     * 通过私钥d获得BCECPrivateKey
     *
     * @param d 私钥
     * @return BCECPrivateKey
     */
    public static BCECPrivateKey getPrivatekeyFromD(BigInteger d) {
        // d is not checked against the curve order here.
        ECPrivateKeySpec privateKeySpec = new ECPrivateKeySpec(d, ecParameterSpec);
        return new BCECPrivateKey("EC", privateKeySpec, BouncyCastleProvider.CONFIGURATION);
    }

    /**
     * 通过公钥的x,y坐标获得BCECPublicKey
     *
     * @param x 公钥的x坐标
     * @param y 公钥的y坐标
     * @return BCECPublicKey
     */
    public static BCECPublicKey getPublickeyFromXY(BigInteger x, BigInteger y) {
        ECPublicKeySpec publicKeySpec = new ECPublicKeySpec(ecDomainParameters.getCurve().createPoint(x, y), ecParameterSpec);
        return new BCECPublicKey("EC", publicKeySpec, BouncyCastleProvider.CONFIGURATION);
    }

    /**
     * byte数组转为大写的16进制字符串
     */
    public static String getHexString(byte[] b) {
        return getHexString(b, true);
    }

    /**
     * 将byte数组转为16进制的字符串
     *
     * @param b           字节
     * @param isUpperCase 是否大写
     * @return String 字符串
     */
    public static String getHexString(byte[] b, boolean isUpperCase) {
        String result = "";
        for (int i = 0; i < b.length; i++) {
            // Adding 0x100 forces three hex digits, and the leading one is then dropped. Byte -1
            // gives 255+256=511, which is "1ff" and becomes "ff"; byte 5 gives 261, which is "105"
            // and becomes "05".
            result += Integer.toString((b[i] & 0xff) + 0x100, 16).substring(1);
        }
        return isUpperCase ? result.toUpperCase() : result;
    }

    // 生成对称加密密钥
    public static String genS(int keySize) throws Exception {
        // keySize is in bits and is passed straight to AesUtils.
        return ByteUtils.toHex(AesUtils.generateKey(keySize), true);
    }

    // 生成一组随机数，每个数的16进制表示须为满位（128位时为32位）
    public static ArrayList<BigInteger> genRandomArrayNumber(int bitLength, int length) {
        ArrayList<BigInteger> randomList = new ArrayList<>();
        SecureRandom random = new SecureRandom();
        for (int i = 0; i < length; i++) {
            // Each draw is uniform in [0, 2^bitLength). Draws shorter than ceil(bitLength/4) hex
            // digits are thrown away, so for 128 bits only values with exactly 32 digits are kept.
            // About one draw in sixteen is rejected, because its top nibble is zero.
            BigInteger r = new BigInteger(bitLength, random);
            while (r.toString(16).length() != (bitLength + 3) / 4) r = new BigInteger(bitLength, random);
            randomList.add(r);
        }
        return randomList;
    }

    // 生成一组属性
    public static ArrayList<String> genRandomAttrList(int bitLength, int length) {
        ArrayList<String> attrList = new ArrayList<>();
        SecureRandom random = new SecureRandom();
        for (int i = 0; i < length; i++) {
            // The values are decimal strings of varying length, and repeats are possible.
            attrList.add(i, new BigInteger(bitLength, random).toString());
        }
        return attrList;
    }

    // 验证随机数的长度，返回 1 表示随机数长度不符合要求
    public static int verifyRList(ArrayList<BigInteger> r, int bitLen) {
        for (int i = 0; i < r.size(); i++) {
            // bitLen/8*2 gives 32 hex digits for 128 bits, which matches genRandomArrayNumber when
            // bitLen is a multiple of 8. An empty list returns 0.
            if (r.get(i).toString(16).length() != bitLen / 8 * 2) return 1;
        }
        return 0;
    }

    // 毫秒时间戳换算为微秒，加上纳秒计时中不足一毫秒部分的微秒数
    public static Long getmicTime() {
        long currentTime = System.currentTimeMillis();
        long nanoTime = System.nanoTime();
        // The middle term equals nanoTime % 1_000_000, the nanoseconds past the last whole
        // millisecond of the nanoTime counter. Example: millis 1000 and nanoTime 5_123_456 give a
        // remainder of 123_456, which is 123 µs, so the result is 1_000_123.
        return (currentTime * 1000 + (nanoTime - (nanoTime / 1000 / 1000 * 1000 * 1000)) / 1000);
    }

    /**
     * sm2 公钥加密
     *
     * @param pub     公钥
     * @param srcData 源字节数据
     * @return 密文
     * @throws InvalidCipherTextException 异常
     */
    public static byte[] encrypt(BCECPublicKey pub, byte[] srcData) throws InvalidCipherTextException {
        // With a null random the overload below creates a fresh SecureRandom.
        return encrypt(Sm2KeyConverter.toPublicKeyParameters(pub), srcData, null);
    }

    /**
     * sm2 公钥加密
     *
     * @param pub     公钥
     * @param srcData 源字节数据
     * @param random  非空时以其字节作为ID参数，为空时使用SecureRandom
     * @return 密文
     * @throws InvalidCipherTextException 异常
     */
    public static byte[] encrypt(ECPublicKeyParameters pub, byte[] srcData, BigInteger random) throws InvalidCipherTextException {
        // C1C2 mode is also used in decrypt, and ciphertexts round-trip only between these two
        // methods.
        Sm2Engine engine = new Sm2Engine(Sm2Engine.Sm2CipherMode.C1C2);
        CipherParameters pwr = null;
        if (null != random) {
            // A non-null random is wrapped as an ID parameter holding its two's-complement bytes,
            // not as a random source.
            pwr = new ParametersWithID(pub, random.toByteArray());
        } else {
            SecureRandom secureRandom = new SecureRandom();
            pwr = new ParametersWithRandom(pub, secureRandom);
        }
        engine.init(true, pwr);
        // The whole input is processed as one block.
        return engine.processBlock(srcData, 0, srcData.length);
    }


    /**
     * sm2 私钥解密
     *
     * @param priv     私钥
     * @param sm2Cipher 密文
     * @return 明文
     * @throws InvalidCipherTextException 异常
     */
    public static byte[] decrypt(BCECPrivateKey priv, byte[] sm2Cipher) throws InvalidCipherTextException {
        return decrypt(Sm2KeyConverter.toPrivateKeyParameters(priv), sm2Cipher);
    }

    /**
     * sm2 私钥解密
     *
     * @param priv     私钥
     * @param sm2Cipher 密文
     * @return 明文
     * @throws InvalidCipherTextException 异常
     */
    public static byte[] decrypt(ECPrivateKeyParameters priv, byte[] sm2Cipher) throws InvalidCipherTextException {
        Sm2Engine engine = new Sm2Engine(Sm2Engine.Sm2CipherMode.C1C2);
        engine.init(false, priv);
        // The key must belong to the pair whose public key encrypted the data, and the ciphertext
        // must be in the same C1C2 mode.
        return engine.processBlock(sm2Cipher, 0, sm2Cipher.length);
    }
    
    /**
     * Prints a new 128-bit key in hex and then generates 100 random numbers, which are discarded.
     */
    public static void main(String[] args) throws Exception {
        // 生成对称密钥 128bit
        System.out.println(OTUtil.genS(128));
        // 生成随机数
        OTUtil.genRandomArrayNumber(128,100);
    }
}
