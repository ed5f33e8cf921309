/*
 * Builds SM2 engines as Sm2Cipher instances, with each create call returning a new one. It also
 * exposes one keyless engine made once when the class initializes. generateKeyPair delegates to
 * Sm2Cipher.
 */
package sm2.factory;

import java.security.KeyPair;

import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;

import pysm.sm2.Sm2Cipher;
import sm2.curve.Sm2CurveBase;

public class Sm2Factory {


    /**
     * Created during class initialization through create, so its private and public keys are both
     * null.
     */
    private static final Sm2CurveBase defaultEngine = create(null, null);

    /**
     * 创建实例
     *
     * @param privateKey
     * @param publicKey
     * @return
     */
    public static Sm2CurveBase create(BCECPrivateKey privateKey, BCECPublicKey publicKey) {
        return new Sm2Cipher(privateKey, publicKey);
    }

    /**
     * 生成密钥对
     * @return
     */
    public static KeyPair generateKeyPair() {
        return Sm2Cipher.generateKeyPair();
    }

    /**
     * 获取默认实例
     *
     * @return
     */
    public static Sm2CurveBase getDefault() {
        return defaultEngine;
    }

}
