package org.brivobex.common.util;

import java.math.BigInteger;
import java.util.List;

/**
 * Client half of the RSA blind signature and oblivious transfer.
 */
public class HideTraceClient {

    /**
     * 盲化：ca = H(seg)·r^e mod n，H为sha256
     */
    public static BigInteger calCa(BigInteger r, BigInteger e, BigInteger n, String seg) {
        BigInteger h = new BigInteger(HideTraceUtil.sha256(seg), 16);
        return h.multiply(r.modPow(e, n)).mod(n);
    }

    /**
     * 去盲：sa = signed·r⁻¹ mod n
     */
    public static BigInteger calSa(BigInteger r, BigInteger signed, BigInteger e, BigInteger n) {
        // modInverse throws ArithmeticException when r shares a factor with n; the same r given to
        // calCa must be passed here.
        return signed.multiply(r.modInverse(n)).mod(n);
    }

    /**
     * sa在sid列表中的下标，未找到为-1
     */
    public static int match(List<String> sids, String sa) {
        // Compared as exact strings, so sa must use the same number format as the sids.
        return sids.indexOf(sa);
    }

    /**
     * oa = (r_match + or^e) mod n
     */
    public static BigInteger calA(BigInteger e, BigInteger n, BigInteger or, BigInteger r) {
        return r.add(or.modPow(e, n)).mod(n);
    }
}
