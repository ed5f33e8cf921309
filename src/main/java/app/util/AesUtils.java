package app.util;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Static helpers around the JCE "AES" cipher. Keys are raw encoded bytes, and nothing is cached
 * between calls.
 */
public class AesUtils {
    private static final String ALGORITHM = "AES";
    /**
     * ECB with PKCS5 padding needs no IV, so equal plaintext blocks under one key give equal
     * ciphertext blocks.
     */
    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding"; // 算法/模式/补码方式


    /**
     * 生成密钥
     *
     * @param keySize 密钥强度
     * @return 编码后的密钥
     * @throws Exception 如果密钥生成失败则抛出异常
     */
    public static byte[] generateKey(int keySize) throws Exception {
        // 创建密钥生成器
        KeyGenerator keyGenerator = KeyGenerator.getInstance(ALGORITHM);
        // 设置密钥强度
        keyGenerator.init(keySize);
        // 生成密钥
        SecretKey secretKey = keyGenerator.generateKey();
        // 返回编码后的密钥
        return secretKey.getEncoded();
    }

    /**
     * 加密
     *
     * @param data 明文数据
     * @param key  密钥
     * @return 密文
     * @throws Exception 如果加密失败则抛出异常
     */
    public static byte[] encrypt(byte[] data, byte[] key) throws Exception {
        // 创建密钥
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, ALGORITHM);
        // 创建AES加密器
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // 初始化加密器
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
        // 执行加密操作
        return cipher.doFinal(data);
    }

    /**
     * 解密
     *
     * @param data 密文
     * @param key  密钥
     * @return 明文数据
     * @throws Exception 如果解密失败则抛出异常
     */
    public static byte[] decrypt(byte[] data, byte[] key) throws Exception {
        // 创建密钥
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, ALGORITHM);
        // 创建AES解密器
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        // 初始化解密器
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
        // 执行解密操作
        return cipher.doFinal(data);
    }

    /**
     * AES加密性能测试方法
     *
     * @param args
     * @throws Exception
     */
    public static void benchmark(String[] args) throws Exception {
        // 1. 创建密钥
        byte[] key = AesUtils.generateKey(128); // 可以选择不同的密钥长度

        // 2. 创建待加密的随机数据
        SecureRandom secureRandom = new SecureRandom();
        // This is one 16-byte AES block. With PKCS5 padding the ciphertext is 32 bytes, because a
        // full block of padding is added.
        byte[] plainBytes = new byte[16]; // 16字节的数据
        secureRandom.nextBytes(plainBytes);

        // 3. 测试加密时间
        long beginTime1 = System.currentTimeMillis();
        // Each call repeats Cipher.getInstance and init, so the printed time covers that setup as
        // well as the encryption.
        for (int i = 0; i < 100; i++) { // 循环 100 次
            AesUtils.encrypt(plainBytes, key);
        }
        long endTime1 = System.currentTimeMillis();
        System.out.println("耗时：" + (endTime1 - beginTime1) + "ms");

    }
}
