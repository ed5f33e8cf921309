/*
 * Performs SM2 curve point arithmetic with this object's own keys. It picks random scalars and
 * points, adds scaled points, and combines given points with the private scalar d. The engine from
 * Sm2Factory supplies the curve operations and hex encoding, and every point returned as text is
 * lowercase uncompressed hex.
 */
package sm2.facade;

import app.util.HexUtil;

import java.math.BigInteger;
import java.security.KeyPair;

import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.bouncycastle.math.ec.ECPoint;

import seldaNix.OTUtil;
import sm2.curve.Sm2CurveBase;
import sm2.factory.Sm2Factory;

public class Sm2Crypto {
    BCECPrivateKey privateKey = null;
    BCECPublicKey publicKey = null;
    private Sm2CurveBase engine = null;

    /**
     * 构造函数
     * <p>
     * 已知私钥和公钥
     *
     * @param privateKey
     * @param publicKey
     */
    public Sm2Crypto(BCECPrivateKey privateKey, BCECPublicKey publicKey) {
        this.privateKey = privateKey;
        this.publicKey = publicKey;
        // The engine is built without keys here and in the KeyPair constructor; methods that need
        // a key read it from this object's fields.
        this.engine = Sm2Factory.create(null, null);
    }

    /**
     * 构造函数
     * <p>
     * 已知公钥，不需要私钥
     *
     * @param publicKeyHex: 公钥 "8ddcf902ec82bcef65981a48
     *                      88db1d8e4766920a0de41a75e797cf5a1f134048556f65f212868feda56b13f491
     *                      ea1f3b639764f730ab525552b1e4170bc523"
     */
    public Sm2Crypto(String publicKeyHex) {
        // The hex text holds x as its first 64 digits and y as the rest, with no 04 prefix.
        // privateKey stays null, so decryptPointSum and decryptText throw NullPointerException on
        // an object built this way.
        BigInteger x = new BigInteger(publicKeyHex.substring(0, 64), 16);
        BigInteger y = new BigInteger(publicKeyHex.substring(64), 16);

        this.privateKey = null;
        this.publicKey = OTUtil.getPublickeyFromXY(x, y);
        this.engine = Sm2Factory.create(null, OTUtil.getPublickeyFromXY(x, y));

    }

    /**
     * 构造函数
     *
     * @param keyPair
     */
    public Sm2Crypto(KeyPair keyPair) {
        this.privateKey = (BCECPrivateKey) keyPair.getPrivate();
        this.publicKey = (BCECPublicKey) keyPair.getPublic();
        this.engine = Sm2Factory.create(null, null);
    }

    /**
     * random K
     * K为随机产生的随机数
     *
     * @return
     */
    public BigInteger randomK() {
        // The lower bound is 10^(d - 5), where d is the number of decimal digits in the prime; an
        // 8-digit prime would give 1000. The prime itself is passed as the upper bound, and both
        // go to HexUtil.randomBigInteger.
        String maxStr = this.engine.primeToString(10).replaceAll("^(0+)", "");
        StringBuilder sb = new StringBuilder();
        sb.append("1");
        for (int i = 0; i < maxStr.length() - 5; i++) {
            sb.append("0");
        }

        String minStr = sb.toString();
        return HexUtil.randomBigInteger(new BigInteger(minStr, 10), this.engine.getPrime());
    }


    /**
     * 随机点
     *
     * @return
     */
    public ECPoint randomPoint() {
        // Scales the base point by a fresh randomK scalar, so each call yields a new point.
        return this.engine.multiply(this.randomK(), this.engine.getGenerator());
    }

    public ECPoint addScaledPoint(String keyHex, BigInteger k) {
        ECPoint P = this.engine.parsePoint(keyHex);
        ECPoint kG = this.engine.multiply(k, this.engine.getGenerator());
        // Returns [k]G + P, where P is parsed from keyHex by the engine.
        return this.engine.add2(kG, P);
    }

    /**
     * S = [dB]C1 + C2
     *
     * @param _C1
     * @param _C2
     */
    public ECPoint decryptPointSum(ECPoint _C1, ECPoint _C2) {
        ECPoint _S1 = this.engine.multiply(privateKey.getD(), _C1);
        ECPoint _S = this.engine.add2(_S1, _C2);
        return _S;
    }

    /**
     * 加密点
     *
     * @param encryptRandomPt
     * @param AFactor         A的因子
     * @return
     */
    public String encryptPoint(ECPoint encryptRandomPt, BigInteger AFactor) {
        // Adds twice [AFactor]Q, Q being the stored public key, to the given point and encodes the
        // sum.
        ECPoint pt = this.engine.add2(encryptRandomPt, this.engine.doublePoint(this.engine.multiply(AFactor, publicKey.getQ())));
        return this.engine.encodePoint(pt, false);
    }

    /**
     * 解密点
     *
     * @param encodedPoint
     * @return
     */
    public String decryptText(String encodedPoint) {
        // Computes [d]C1 alone. addAndEncode adds a decoded C2 to such a point, giving the same
        // sum that decryptPointSum forms in one step.
        ECPoint _C1 = this.engine.parsePoint(encodedPoint);
        ECPoint _S1 = this.engine.multiply(privateKey.getD(), _C1);
        return this.engine.encodePoint(_S1, false);
    }

    /**
     * addAndEncode
     *
     * @param _C2
     * @param _S1
     * @return
     */
    public String addAndEncode(String _C2, ECPoint _S1) {
        ECPoint point_C2 = this.engine.decodePoint(_C2);
        ECPoint _S = this.engine.add2(point_C2, _S1);
        return this.engine.encodePoint(_S, false);
    }



}
