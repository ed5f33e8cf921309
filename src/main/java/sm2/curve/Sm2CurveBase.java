/*
 * Base for engines on the Bouncy Castle SM2P256V1Curve. The curve and its parameters are held as
 * static constants shared by every instance, and each instance holds a private and a public key.
 * Concrete subclasses supply the point arithmetic and encryption declared abstract here. The hex
 * helpers convert points to and from the uncompressed encoding through ByteUtils.
 */
package sm2.curve;

import java.math.BigInteger;

import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.math.ec.custom.gm.SM2P256V1Curve;

import app.util.ByteUtils;

public abstract class Sm2CurveBase {

    /**
     * Affine coordinates of the base point, 64 hex digits each. They are parsed base 16 into gx
     * and gy, and getGeneratorHex joins them.
     */
    protected static final String gxHex = "32C4AE2C1F1981195F9904466A39C9948FE30BBFF2660BE1715A4589334C74C7";
    protected static final String gyHex = "BC3736A2F4F6779C59BDCEE36B692153D0A9877CC62A474002DF32E52139F0A0";
    protected static final SM2P256V1Curve curve = new SM2P256V1Curve();

    protected static final BigInteger prime = curve.getQ();
    protected static final BigInteger curveA = curve.getA().toBigInteger();
    protected static final BigInteger curveB = curve.getB().toBigInteger();
    protected static final BigInteger order = curve.getOrder();
    protected static final BigInteger cofactor = curve.getCofactor();
    protected static final BigInteger gx = new BigInteger(gxHex, 16);
    protected static final BigInteger gy = new BigInteger(gyHex, 16);
    /**
     * createPoint builds the base point from those coordinates once, during class initialization.
     */
    protected static final ECPoint generator = curve.createPoint(gx, gy);

    protected BCECPrivateKey privateKey;
    protected BCECPublicKey publicKey;

    /**
     * 构造函数
     *
     * @param privateKey
     * @param publicKey
     */
    public Sm2CurveBase(BCECPrivateKey privateKey, BCECPublicKey publicKey) {
        // Keys are stored as given, with no check; Sm2Factory passes null for both.
        this.privateKey = privateKey;
        this.publicKey = publicKey;
    }

    public String getCurveAHex() {
        return this.curve.getA().toString();
    }

    public BigInteger getCurveA() {
        return curveA;
    }

    public String getCurveBHex() {
        return this.curve.getB().toString();
    }

    public BigInteger getCurveB() {
        return curveB;
    }

    public String getOrderHex() {
        return this.curve.getOrder().toString(16);
    }

    public BigInteger getOrder() {
        return order;
    }

    /**
     * 按指定进制转字符串
     *
     * @return
     */
    public String primeToString(int radix) {
        return this.curve.getQ().toString(radix);
    }

    /**
     * prime
     *
     * @return
     */
    public BigInteger getPrime() {
        return prime;
    }

    /**
     * generator
     *
     * @return
     */
    public ECPoint getGenerator() {
        return generator;
    }

    /**
     * generator
     *
     * @return
     */
    public String getGeneratorHex() {
        // Returns the 128 hex digits of x followed by y, without the leading 04 byte that
        // encodePoint produces, so the two strings are in different forms.
        return gxHex + gyHex;
    }

    public String encodePoint(ECPoint pt, boolean isUpperCase) {
        // getEncoded(false) gives the uncompressed form 04 || x || y, 65 bytes on this curve, so
        // the result is 130 hex digits in the case chosen.
        return ByteUtils.toHex(pt.getEncoded(false), isUpperCase);
    }

    public ECPoint decodePoint(String encodedPoint) {
        // Inverse of encodePoint. The text goes through ByteUtils.fromHex, so its odd-length and
        // bad-digit rules apply, and then the curve decodes the bytes into a point.
        return curve.decodePoint(ByteUtils.fromHex(encodedPoint));
    }

    abstract public ECPoint multiply(BigInteger k, ECPoint pt);

    abstract public ECPoint add2(ECPoint pt1, ECPoint pt2);

    abstract public ECPoint doublePoint(ECPoint pt);

    abstract public ECPoint parsePoint(String seed);

    abstract public boolean isOnCurve(ECPoint point);

    abstract public String encryptText(String content);

    abstract public String decryptText(String content);

    abstract public byte[] encryptBytes(byte[] content);

    abstract public byte[] decryptBytes(byte[] content);

}
