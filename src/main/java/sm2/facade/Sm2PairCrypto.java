/*
 * Masks a point under the stored public key as a pair of points, and applies the private scalar d
 * to such pairs. encryptPair returns both points as lowercase uncompressed hex. decryptPair,
 * decryptSum and decryptText multiply their inputs by d. Both constructors build a keyless engine
 * from Sm2Factory, so key material comes only from this object's fields.
 */
package sm2.facade;

import app.util.HexUtil;

import java.math.BigInteger;
import java.security.KeyPair;

import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.bouncycastle.math.ec.ECPoint;

import sm2.curve.Sm2CurveBase;
import sm2.factory.Sm2Factory;

public class Sm2PairCrypto {
    BCECPrivateKey privateKey = null;
    BCECPublicKey publicKey = null;

    private Sm2CurveBase engine = null;


    /**
     * 构造函数
     *
     * @param privateKey
     * @param publicKey
     */
    public Sm2PairCrypto(BCECPrivateKey privateKey, BCECPublicKey publicKey) {
        this.privateKey = privateKey;
        this.publicKey = publicKey;
        this.engine = Sm2Factory.create(null, null);
    }

    /**
     * 构造函数
     *
     * @param keyPair
     */
    public Sm2PairCrypto(KeyPair keyPair) {
        this.privateKey = (BCECPrivateKey) keyPair.getPrivate();
        this.publicKey = (BCECPublicKey) keyPair.getPublic();
        this.engine = Sm2Factory.create(null, null);
    }


    /**
     * 生成随机数k
     * encryptedWealthPt C1 = P + k * publicKey.Q
     * encryptRandomPt C2 = k * this.engine.getGenerator()
     * <p>
     * 返回C1 , C2
     *
     * @return String[0] -> C1
     * String[1] -> C2
     */
    public String[] encryptPair(String keysHex) {

        // keysHex goes through the engine's parsePoint, whereas decryptPair and decryptSum read
        // their inputs with decodePoint, the inverse of encodePoint.
        ECPoint Pt0 = this.engine.parsePoint(keysHex);

        // (C1 = P + k * Q)
        String maxStr = this.engine.primeToString(10).replaceAll("^(0+)", "");
        // Same lower bound as Sm2Crypto.randomK: a one followed by five fewer zeros than the prime
        // has decimal digits, with the prime as the upper bound.
        StringBuilder sb = new StringBuilder();
        sb.append("1");
        for (int i = 0; i < maxStr.length() - 5; i++) {
            sb.append("0");
        }

        String minStr = sb.toString();
        BigInteger k = HexUtil.randomBigInteger(new BigInteger(minStr, 10), this.engine.getPrime());
        // The same k feeds both points. Since Q = [d]G, multiplying the second point by d gives
        // [k]Q, which is the mask added to P here.
        ECPoint encryptedWealthPt = this.engine.add2(Pt0, this.engine.multiply(k, this.publicKey.getQ()));
        // (C2 = k * gPt)
        ECPoint encryptRandomPt = this.engine.multiply(k, this.engine.getGenerator());

        String enStr[] = new String[2];
        // Index 0 holds the masked point and index 1 the [k]G point.
        enStr[0] = this.engine.encodePoint(encryptedWealthPt, false);
        enStr[1] = this.engine.encodePoint(encryptRandomPt, false);

        return enStr;
    }


    /**
     * 解密两个点
     *
     * @param _C1
     * @param _C2
     * @return String[0] -> _S1
     * String[1] -> _S2
     */
    public String[] decryptPair(String _C1, String _C2) {
        ECPoint point_C1 = this.engine.decodePoint(_C1);
        ECPoint point_C2 = this.engine.decodePoint(_C2);

        // (* private)
        ECPoint _S1 = this.engine.multiply(privateKey.getD(), point_C1);
        // Each point is multiplied by d on its own; nothing is added here.
        ECPoint _S2 = this.engine.multiply(privateKey.getD(), point_C2);

        String[] enStr = new String[2];
        enStr[0] = this.engine.encodePoint(_S1, false);
        enStr[1] = this.engine.encodePoint(_S2, false);

        return enStr;
    }

    /**
     * S = C1 + doublePoint([dB]C2)
     *
     * @param _C1
     * @param _C2
     */
    public String decryptSum(String _C1, String _C2) {

        ECPoint point_C1 = this.engine.decodePoint(_C1);

        ECPoint point_C2 = this.engine.decodePoint(_C2);

        ECPoint _S1 = this.engine.multiply(privateKey.getD(), point_C2);
        ECPoint _S = this.engine.add2(point_C1, this.engine.doublePoint(_S1));

        return this.engine.encodePoint(_S, false);

    }


    /**
     * 解密点
     *
     * @param encodedPoint
     * @return
     */
    public String decryptText(String encodedPoint) {

        ECPoint _C1 = this.engine.parsePoint(encodedPoint);
        // Needs a private key. The result is the parsed point multiplied by d, encoded without
        // combining it with any other point.
        ECPoint _S1 = this.engine.multiply(privateKey.getD(), _C1);
        return this.engine.encodePoint(_S1, false);
    }

}
