/*
 * Copies the point Q or the scalar d of a Bouncy Castle JCA key into the low-level parameter
 * objects, rebuilding the domain (curve, generator, order and cofactor) from the key's own spec,
 * so that keys made through the JCA provider can be passed to Sm2Engine.init.
 */
package pysm.sm2;

import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPublicKey;
import org.bouncycastle.jce.spec.ECParameterSpec;

/**
 * Turns BC JCA keys into the low-level key parameters that Sm2Engine takes.
 */
public class Sm2KeyConverter {

    public static ECPublicKeyParameters toPublicKeyParameters(BCECPublicKey publicKey) {
        return new ECPublicKeyParameters(publicKey.getQ(), domain(publicKey.getParameters()));
    }

    public static ECPrivateKeyParameters toPrivateKeyParameters(BCECPrivateKey privateKey) {
        return new ECPrivateKeyParameters(privateKey.getD(), domain(privateKey.getParameters()));
    }

    /**
     * Both conversions share this one rebuild, so a public and a private key built on the same
     * spec get equal domain parameters.
     */
    private static ECDomainParameters domain(ECParameterSpec spec) {
        return new ECDomainParameters(spec.getCurve(), spec.getG(), spec.getN(), spec.getH());
    }
}
