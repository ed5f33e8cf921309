/*
 * Implements the Sm2CurveBase operations for the key pair passed to the superclass. Point
 * arithmetic delegates to BouncyCastle ECPoint, and encryption goes to OTUtil with the inherited
 * publicKey and privateKey. parsePoint maps a seed string to a curve point by trying successive
 * counters, using sqrtModP and the inherited prime, curveA, curveB and curve. The encryption,
 * decryption and key generation methods catch the exceptions they name, print them and return an
 * empty result or null.
 */
package pysm.sm2;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.bouncycastle.math.ec.ECPoint;

import sm2.curve.HexEncoder;
import sm2.curve.Sm2CurveBase;
import seldaNix.OTUtil;
import app.util.ByteUtils;

public class Sm2Cipher extends Sm2CurveBase {
	
	public Sm2Cipher(BCECPrivateKey bcPriv,BCECPublicKey bcPub) {
		 super(bcPriv, bcPub);
	}

	// square root modulo b via a^((b+1)/4); the even root is returned
	protected BigInteger  sqrtModP(BigInteger a,BigInteger b){
		// The exponent (b+1)/4 gives a root only when b is 3 mod 4 and a is a square; otherwise t1
		// squared differs from a, which parsePoint checks.
		BigInteger t1=a.modPow(b.add(BigInteger.ONE).shiftRight(2),b);
		// For odd b exactly one of t1 and b−t1 is even; for a=1, b=7, t1 is 1, so 6 is returned,
		// and 36 mod 7 is 1.
		if(t1.mod(new BigInteger("2",16)).intValue()==0){
			return t1;
		}
		else{
			return  b.subtract(t1);
		}
	}

	@Override
	public ECPoint multiply(BigInteger k, ECPoint pt){
		return pt.multiply(k);
	}

	@Override
	public ECPoint add2(ECPoint p1,ECPoint p2){
		return p1.add(p2);
	}

	// Negates the point: callers unmask with S = C1 + doublePoint([d]C2), as Sm2PairCrypto.decryptSum does
	@Override
	public ECPoint doublePoint(ECPoint p1){
		return p1.negate();
	}

	/**
	 * Derives a curve point from the seed by appending a counter until the
	 * derived x coordinate has a matching y on the curve.
	 */
	@Override
	public ECPoint parsePoint(String seed){
		// The counter is appended as decimal text, so seed "s" tries "s1", "s2" and so on while
		// the counter stays below prime.
		for(Integer i=1;-1==new BigInteger(i.toString()).compareTo(prime);i++){
			byte[] spByte=null;
			try {
				spByte = HexEncoder.encodeBytes((seed+i.toString()).getBytes());
			}
			catch (Exception e){
				e.printStackTrace();
			}
			BigInteger x =new BigInteger(1,spByte);
			// An x not below prime is no field element, so the next counter is tried.
			if(-1==x.compareTo(prime)){
				BigInteger num=x.modPow(new BigInteger("3"),this.prime).add(this.curveA.multiply(x)).add(this.curveB).mod(this.prime);
				BigInteger y=sqrtModP(num,this.prime);
				BigInteger ySquared=y.modPow(new BigInteger("2"),this.prime);
				// Fails when num has no square root, so only an x with a point on the curve is
				// accepted.
				if(ySquared.equals(num)){
					return curve.createPoint(x,y);
				}
			}
		}
		return null;
	}

	@Override
	public boolean isOnCurve(ECPoint p){
		BigInteger x=p.getAffineXCoord().toBigInteger();
		BigInteger y=p.getAffineYCoord().toBigInteger();
		BigInteger maxCoordinate=this.prime.subtract(BigInteger.ONE);
		if(1==x.compareTo(maxCoordinate)){
			return false;
		}
		else if(1==y.compareTo(maxCoordinate)){
			return false;
		}
		else{
			// Checks y² ≡ x³ + ax + b mod prime; BigInteger.mod never returns a negative value, so
			// the zero test holds even when y² exceeds the rest.
			BigInteger func=x.modPow(new BigInteger("3"),this.prime).add(this.curveA.multiply(x)).add(this.curveB).subtract(y.pow(2)).mod(this.prime);
			return func.equals(BigInteger.ZERO);
		}
	}

	@Override
	public String encryptText(String content){
		try {
			// The text is encoded with the platform default charset before encryption; on failure
			// the empty string is returned.
			return ByteUtils.toHex(OTUtil.encrypt(publicKey,content.getBytes()),false);
		}
		catch (InvalidCipherTextException e){
			e.printStackTrace();
		}
		return "";
	}

	@Override
	public String decryptText(String content){
		try {
			// The input is hex ciphertext, and the decrypted bytes come back hex-encoded too, not
			// decoded to text.
			return ByteUtils.toHex(OTUtil.decrypt(privateKey, ByteUtils.fromHex(content)),false);
		}
		catch (InvalidCipherTextException e){
			e.printStackTrace();
		}
		return "";
	}

	@Override
	public byte[] encryptBytes(byte[] content){
		try {
			return OTUtil.encrypt(publicKey,content);
		}
		catch (InvalidCipherTextException e){
			e.printStackTrace();
		}
		// An empty array marks a caught failure.
		return new byte[]{};
	}

	@Override
	public byte[] decryptBytes(byte[] content){
		try {
			return OTUtil.decrypt(privateKey,content);
		}
		catch (InvalidCipherTextException e){
			e.printStackTrace();
		}
		return new byte[]{};
	}

	public static KeyPair generateKeyPair(){
		try {
			return  OTUtil.generateKeyPair();
		}
		catch (NoSuchProviderException e) {
			e.printStackTrace();
		}
		catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
		}
		// Null when any of the three caught exceptions occurs.
		return null;
	}

}
